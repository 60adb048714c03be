package com.qualeren.gifmaker.ui.fragment

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.IOException

internal class PhotoToGifSaveVideoTask(val fragment: PhotoToGifFragment, val exportWidth: Int, val exportHeight: Int, val quality: Int) : () -> Unit {
    override fun invoke() {
        when {
            // Same ordering as the GIF export, and it also changes mBitmaps in place.
            fragment.mDirection == PhotoToGifFragment.DIRECT_BACKWARD -> fragment.mBitmaps.reverse()
            fragment.mDirection == PhotoToGifFragment.DIRECT_LOOP -> {
                // Append the frames backwards, without repeating the last one
                val bitmaps = fragment.mBitmaps.toMutableList()
                bitmaps.reverse()
                // Throws if there are no frames; A,B,C becomes A,B,C,B,A.
                bitmaps.removeAt(0)
                fragment.mBitmaps.addAll(bitmaps)
            }
        }

        try {
            fragment.mDisposable.add(Observable.fromIterable(fragment.mBitmaps)
                    .map(VideoFrameMapper(this))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnComplete(VideoCompleteAction(this))
                    .subscribe(VideoProgressConsumer(this), { fragment.mTimer.start() }))
        } catch (e: IOException) {
            fragment.mTimer.start()
        }
    }
}
