/*
 * Finishes the editor's video export. When encoding succeeds it shows 100%, waits 300 ms, passes
 * the file to scanFile, clears the temp folder in that callback, and after a further 500 ms on the
 * UI thread either replaces the editor with a result screen or only marks the fragment as saved.
 * Progress fills the upper half of the percentage, 50 to 100. Failure starts the fragment's timer
 * and logs the error.
 */
package com.qualeren.gifmaker.ui.fragment

import android.os.Handler
import com.flurry.android.FlurryAgent
import com.qualeren.gifmaker.extension.deleteRecursive
import com.qualeren.gifmaker.extension.getTempFolderPath
import com.qualeren.gifmaker.extension.scanFile
import com.qualeren.gifmaker.listener.VideoEndecListener
import java.io.File
import kotlin.math.roundToInt

class EncodeVideoListener(private val fragment: GifEditorFragment) : VideoEndecListener {
    override fun onSuccess(path: String?) {
        path?.let { videoPath ->
            fragment.mLoadingDialog.updateMessage("100% Processing")
            Handler().postDelayed({
                // The toast and the result screen use the path reported by this callback, which
                // shadows the outer videoPath.
                scanFile(fragment.mainActivity, videoPath) { path, _ ->
                    deleteRecursive(File(getTempFolderPath()))
                    fragment.runOnUiThread {
                        Handler().postDelayed({
                            fragment.showToast("Saved to $path")
                            // When the fragment is off screen, neither the dialog nor the
                            // fragments are touched; only isSaved is set.
                            if (fragment.isOnScreen) {
                                fragment.mLoadingDialog.dismiss()
                                fragment.mainActivity.removeFragment(
                                    fragment,
                                    GifEditorFragment::class.java.name
                                )
                                fragment.mainActivity.addFragmentGrowIn(
                                    VideoResultFragment.instance(path),
                                    VideoResultFragment::class.java.name,
                                    VideoResultFragment::class.java.name
                                )
                            } else {
                                fragment.isSaved = true
                            }
                        }, 500)
                    }
                }
            }, 300)
        }
    }

    override fun onProgress(frame: Int) {
        // The frame is 1-based and scaled against the number of loaded bitmaps, e.g. with 20
        // bitmaps frame 1 gives 50% and frame 20 gives 19/20*50 = 47.5, which rounds to 48, so
        // 98%.
        fragment.mLoadingDialog.updateMessage("${((frame - 1) / fragment.mBitmaps.size.toDouble() * 50).roundToInt() + 50}% Processing")
    }

    override fun onFailure(error: String?) {
        fragment.mTimer.start()
        // The error is put into the event name, so a null error is logged as "null".
        FlurryAgent.logEvent("GifEditor encode $error")
    }
}
