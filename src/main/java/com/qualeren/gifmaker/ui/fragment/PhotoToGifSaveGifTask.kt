package com.qualeren.gifmaker.ui.fragment

import com.qualeren.gifmaker.extension.createUniqueFile
import com.waynejo.androidndkgif.GifEncoder
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

internal class PhotoToGifSaveGifTask(val fragment: PhotoToGifFragment, val exportWidth: Int, val exportHeight: Int) : () -> Unit {
    override fun invoke() {
        val file = createUniqueFile()
        val encoder = GifEncoder()
        encoder.init(exportWidth, exportHeight, file.path, GifEncoder.EncodingType.ENCODING_TYPE_SIMPLE_FAST)
        // Direction 2 plays the frames backwards; direction 3 plays them forwards, then back. Both
        // change mBitmaps in place.
        when {
            (fragment.mDirection == PhotoToGifFragment.DIRECT_BACKWARD) -> fragment.mBitmaps.reverse()
            (fragment.mDirection == PhotoToGifFragment.DIRECT_LOOP) -> {
                // Append the frames backwards, without repeating the last one
                val bitmaps = fragment.mBitmaps.toMutableList()
                bitmaps.reverse()
                // Throws if there are no frames; A,B,C becomes A,B,C,B,A.
                bitmaps.removeAt(0)
                fragment.mBitmaps.addAll(bitmaps)
            }
        }

        // Encoding runs on the io thread, while progress and completion arrive on the main thread.
        fragment.mDisposable.add(Observable.fromIterable(fragment.mBitmaps)
                .map(GifFrameMapper(this, encoder))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete(GifCompleteAction(this, encoder, file))
                .subscribe(GifProgressConsumer(this)))
    }
}
