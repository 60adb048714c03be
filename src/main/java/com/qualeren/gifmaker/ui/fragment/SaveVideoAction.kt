package com.qualeren.gifmaker.ui.fragment

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.IOException

import kotlin.math.roundToInt

/**
 * Prepares frame order by mDirection, then converts every frame and encodes once all are done.
 */
internal class SaveVideoAction(val fragment: VideoToGifFragment, val exportWidth: Int, val exportHeight: Int, private val quality: Int) : () -> Unit {

    override fun invoke() {
        // 2: play reversed, 3: play forward then reversed
        if (fragment.mDirection == VideoToGifFragment.DIRECT_BACKWARD) {
            // Reverses the fragment's own list in place.
            fragment.mBitmaps.reverse()
        } else if (fragment.mDirection == VideoToGifFragment.DIRECT_LOOP) {
            // Copy reversed and drop its first item so the turning frame isn't repeated: A,B,C
            // becomes A,B,C,B,A.
            val reversedBitmaps = fragment.mBitmaps.toMutableList()
            reversedBitmaps.reverse()
            reversedBitmaps.removeAt(0)
            fragment.mBitmaps.addAll(reversedBitmaps)
        }

        try {
            fragment.mDisposable.add(Observable.fromIterable(fragment.mBitmaps)
                    .map(SaveFrameFunction(this))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnComplete { fragment.encodeVideo(1000f / fragment.mTimeToNextFrame, exportWidth, exportHeight, quality) }
                    .subscribe({
                        // This stage reports 0–50%: 20 of 40 frames shows 25%.
                        val progress = (fragment.mProgress.toDouble() / fragment.mBitmaps.size * 50).roundToInt()
                        fragment.mLoadingDialog.updateMessage("$progress% Processing")
                    }, { fragment.mTimer.start() }))
        } catch (e: IOException) {
            fragment.mTimer.start()
        }
    }
}
