package com.qualeren.gifmaker.ui.fragment

import android.os.Handler
import com.flurry.android.FlurryAgent
import com.qualeren.gifmaker.extension.deleteRecursive
import com.qualeren.gifmaker.extension.scanFile
import com.qualeren.gifmaker.extension.getTempFolderPath
import com.qualeren.gifmaker.listener.VideoEndecListener
import java.io.File

internal class PhotoToGifEncodeVideoListener(
    private val fragment: PhotoToGifFragment
): VideoEndecListener {
    override fun onSuccess(path: String?) {
        // A null path is ignored: no toast, no navigation and no exit timer are started.
        if (path != null) {
            fragment.mLoadingDialog.updateMessage("100% Processing")
            Handler().postDelayed({
                // The temp folder is deleted only after the scan reports back, and the scanned
                // path (scannedPath), not path, is shown and opened.
                scanFile(fragment.mainActivity, path) { scannedPath, _ ->
                    deleteRecursive(File(getTempFolderPath()))
                    fragment.runOnUiThread {
                        Handler().postDelayed({
                            fragment.showToast("Saved to $scannedPath")
                            // Off screen, the save is only recorded in isSaved instead of
                            // navigating.
                            if (fragment.isOnScreen) {
                                fragment.mLoadingDialog.dismiss()

                                val videoResultFragment = VideoResultFragment.instance(scannedPath)
                                // The editor is removed before the result fragment is added.
                                fragment.mainActivity.removeFragment(
                                    fragment,
                                    fragment.javaClass.name
                                )
                                fragment.mainActivity.addFragmentGrowIn(
                                    videoResultFragment,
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

    override fun onFailure(error: String?) {
        // On failure the countdown starts and leaves the screen when it finishes.
        fragment.mTimer.start()
        FlurryAgent.logEvent("PhotoToGif encode $error")
    }

    override fun onProgress(frame: Int) {
    }
}
