/*
 * Supplies a new five-second countdown that ticks once a second on the fragment's loading dialog,
 * then dismisses the dialog and navigates back.
 */
package com.qualeren.gifmaker.ui.fragment

import android.os.CountDownTimer

internal class PhotoToGifTimerProvider(
    private val fragment: PhotoToGifFragment
): () -> CountDownTimer {
    override fun invoke(): CountDownTimer =  object : CountDownTimer(5000, 1000) {
        override fun onFinish() {
            fragment.mLoadingDialog.dismiss()
            fragment.mainActivity.onBackPressed()
        }

        override fun onTick(millisUntilFinished: Long) {
            // Above 3000 ms the error text shows; after that the ticks count down, so 2500 ms left
            // shows "Exit in 2s!".
            if (millisUntilFinished > 3000) {
                fragment.mLoadingDialog.updateMessage("Something went wrong!", false)
            } else {
                fragment.mLoadingDialog.updateMessage("Exit in ${millisUntilFinished / 1000}s!", false)
            }
        }
    }
}
