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
        if (fragment.mDirection == 2) {
            // Reverses the fragment's own list in place.
            fragment.mBitmaps.reverse()
        } else if (fragment.mDirection == 3) {
            // Copy reversed and drop its first item so the turning frame isn't repeated: A,B,C
            // becomes A,B,C,B,A.
            val reversedAndNormalBitmap = fragment.mBitmaps.toMutableList()
            reversedAndNormalBitmap.reverse()
            reversedAndNormalBitmap.removeAt(0)
            fragment.mBitmaps.addAll(reversedAndNormalBitmap)
        }

        try {
            fragment.mDisposable.add(Observable.fromIterable(fragment.mBitmaps)
                    .map(SaveVideoFunction(this))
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
