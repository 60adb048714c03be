/*
 * Builds a five-second countdown that ticks each second. It shows an error first, then an exit
 * countdown, and on finish dismisses the loading dialog and goes back.
 */
package com.qualeren.gifmaker.ui.fragment

import android.os.CountDownTimer

class TimerInitializer(private val fragment: GifEditorFragment) : () -> CountDownTimer {
    override fun invoke(): CountDownTimer {
        return object : CountDownTimer(5000, 1000) {
            override fun onFinish() {
                fragment.mLoadingDialog.dismiss()
                fragment.mainActivity.onBackPressed()
            }

            override fun onTick(millisUntilFinished: Long) {
                // Ticks above 3000 ms show the error; later ones floor to whole seconds, e.g. 2995
                // ms shows "Exit in 2s!".
                if (millisUntilFinished > 3000)
                    fragment.mLoadingDialog.updateMessage("Something went wrong!", false)
                else
                    fragment.mLoadingDialog.updateMessage("Exit in ${millisUntilFinished / 1000}s!", false)
            }
        }
    }
}
