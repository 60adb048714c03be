/*
 * Builds a five-second, one-second-tick countdown. It first shows an error message in the loading
 * dialog, then an exit countdown, and at the end dismisses the dialog and goes back.
 */
package com.qualeren.gifmaker.ui.fragment

import android.os.CountDownTimer

class VideoToGifTimerInitializer(private val fragment: VideoToGifFragment) : () -> CountDownTimer
{
    override fun invoke(): CountDownTimer
    {
        return object : CountDownTimer(5_000L, 1000L) {
            override fun onFinish()
            {
                fragment.mLoadingDialog.dismiss()
                fragment.mainActivity.onBackPressed()
            }

            override fun onTick(millisUntilFinished: Long)
            {
                // Integer division truncates the seconds shown, so 2,500 ms left displays "Exit in
                // 2s!".
                if (millisUntilFinished > 3_000L)
                {
                    fragment.mLoadingDialog.updateMessage("Something went wrong!", false)
                }
                else
                {
                    val remainTime = millisUntilFinished / 1000
                    fragment.mLoadingDialog.updateMessage("Exit in ${remainTime}s!", false)
                }
            }
        }
    }
}
