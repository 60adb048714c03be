/*
 * Exports the fragment's frames as a GIF at the given size. It opens a GifEncoder on a new unique
 * file and reorders mBitmaps by playback direction. It then streams each frame through
 * FrameEncoder on the io scheduler, reports progress through ProgressConsumer on the main thread,
 * and finishes with SaveCompleteAction.
 */
package com.qualeren.gifmaker.ui.fragment

import android.graphics.Bitmap

import com.qualeren.gifmaker.extension.createUniqueFile
import com.waynejo.androidndkgif.GifEncoder

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File

class SaveGifTask(val fragment: GifEditorFragment, val exportWidth: Int, val exportHeight: Int) :
    () -> Unit {
    override fun invoke() {
        val mediaFile: File = createUniqueFile()
        val encoder = GifEncoder()
        encoder.init(
            exportWidth,
            exportHeight,
            mediaFile.path,
            GifEncoder.EncodingType.ENCODING_TYPE_SIMPLE_FAST
        )
        // mBitmaps is changed in place, so the fragment's list stays reversed or extended after
        // the export.
        if (fragment.mDirection == GifEditorFragment.DIRECT_BACKWARD) {
            fragment.mBitmaps.reverse()
        } else if (fragment.mDirection == GifEditorFragment.DIRECT_LOOP) {
            // Append the frames in reverse order, skipping the duplicated last frame
            val reversedGifList: MutableList<Bitmap> = fragment.mBitmaps.toMutableList()
            reversedGifList.reverse()
            // For frames A B C, the reversed copy is C B A; dropping C and appending the rest
            // gives A B C B A.
            reversedGifList.removeAt(0)
            fragment.mBitmaps.addAll(reversedGifList)
        }

        fragment.mDisposable.add(
            Observable.fromIterable(fragment.mBitmaps)
                .map(FrameEncoder(this, encoder))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete(SaveCompleteAction(this, encoder, mediaFile))
                .subscribe(ProgressConsumer(this))
        )
    }

}
