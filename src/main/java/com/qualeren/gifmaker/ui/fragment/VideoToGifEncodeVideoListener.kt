package com.qualeren.gifmaker.ui.fragment

import android.os.Handler
import com.flurry.android.FlurryAgent
import com.qualeren.gifmaker.extension.deleteRecursive
import com.qualeren.gifmaker.extension.getTempFolderPath
import com.qualeren.gifmaker.extension.scanFile
import com.qualeren.gifmaker.listener.VideoEndecListener
import java.io.File
import kotlin.math.roundToInt

/**
 * Encoding reports progress from 50% to 100%, continuing from decoding.
 */
class VideoToGifEncodeVideoListener(private val fragment: VideoToGifFragment) : VideoEndecListener
{
    override fun onSuccess(path: String?)
    {
        // A null path leaves the dialog open with its last message.
        if (path != null)
        {
            fragment.mLoadingDialog.updateMessage("100% Processing")

            Handler().postDelayed({
                // The temp folder is deleted only after the scan succeeds.
                scanFile(fragment.mainActivity, path, callback = { savedPath, _ ->

                    deleteRecursive(File(getTempFolderPath()))

                    fragment.runOnUiThread {
                        Handler().postDelayed({

                            fragment.showToast("Saved to $savedPath")

                            // Off screen, no fragment transaction is made. isSaved records the
                            // save instead.
                            if (fragment.isOnScreen)
                            {
                                fragment.mLoadingDialog.dismiss()

                                val resultFragment = VideoResultFragment.instance(savedPath)
                                // This fragment is removed before the result fragment is added.
                                fragment.mainActivity.removeFragment(fragment, fragment.javaClass.name)
                                fragment.mainActivity.addFragmentGrowIn(
                                    fragment = resultFragment,
                                    tag = VideoResultFragment::class.java.name,
                                    backStack = VideoResultFragment::class.java.name
                                )
                            }
                            else
                            {
                                fragment.isSaved = true
                            }

                        }, 500L)
                    }
                })
            }, 300L)

        }
    }

    override fun onProgress(frame: Int)
    {
        // For example, with 10 bitmaps, frame 1 gives 50% and frame 6 gives (5 / 10) * 50 + 50,
        // which is 75%.
        val currentProgress = ((((frame - 1).toDouble() / fragment.mBitmaps.size.toDouble())
            * 50.0).roundToInt() + 50)
        fragment.mLoadingDialog.updateMessage("$currentProgress% Processing")
    }

    override fun onFailure(error: String?)
    {
        fragment.mTimer.start()
        FlurryAgent.logEvent("VideoToGif encode $error")
    }
}
