/*
 * Starts GIF export. It creates a unique output file and initialises a GifEncoder at the export
 * size. It reorders the fragment's frame list for the chosen playback direction, then encodes the
 * frames on an io thread. Progress and completion are handled on the main thread, and the
 * subscription is kept in the fragment's disposable set.
 */
package com.qualeren.gifmaker.ui.fragment

import com.qualeren.gifmaker.extension.createUniqueFile
import com.waynejo.androidndkgif.GifEncoder
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

internal class SaveGifAction(
    val fragment: VideoToGifFragment,
    val exportWidth: Int,
    val exportHeight: Int
) : () -> Unit {
    override fun invoke() {
        val file = createUniqueFile()
        val encoder = GifEncoder()
        encoder.init(exportWidth, exportHeight, file.path, GifEncoder.EncodingType.ENCODING_TYPE_SIMPLE_FAST)
        when (fragment.mDirection) {
            // play backwards
            VideoToGifFragment.DIRECT_BACKWARD -> {
                // The fragment's own list is reversed in place, not a copy.
                fragment.mBitmaps.reverse()
            }
            // play forwards, then backwards without repeating the last frame
            VideoToGifFragment.DIRECT_LOOP -> {
                val temp = fragment.mBitmaps.toMutableList()
                temp.reverse()
                // Removing the first reversed frame keeps the turning frame from showing twice:
                // A,B,C reversed gives C,B,A, trimmed to B,A, so the list becomes A,B,C,B,A.
                temp.removeAt(0)
                fragment.mBitmaps.addAll(temp)
            }
        }
        // Frames are encoded in list order through the one encoder. doOnComplete gets the encoder
        // and the file and runs before the progress consumer's completion.
        fragment.mDisposable.add(Observable.fromIterable(fragment.mBitmaps)
            .map(EncodeFrameFunction(this, encoder))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnComplete(VideoToGifSaveCompleteAction(this, encoder, file))
            .subscribe(VideoToGifProgressConsumer(this)))
    }
}
