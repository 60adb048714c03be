/*
 * Finishes a GIF save on the UI thread. After 500 ms it reports the saved path, then either
 * replaces the editor with the result screen or marks the save as done.
 */
package com.qualeren.gifmaker.ui.fragment

import android.os.Handler

internal class GifSavedUiAction(private val outer: GifSavedCallback, private val path: String) : () -> Unit {
    override fun invoke() {
        Handler().postDelayed({
            outer.fragment.showToast("Saved to $path")
            if (outer.fragment.isOnScreen) {
                outer.fragment.mLoadingDialog.dismiss()
                val gifResultFragment = GifResultFragment.instance(outer.file.path)
                // The editor fragment is removed before the result fragment, built from the output
                // file's path, is added.
                outer.fragment.mainActivity.removeFragment(outer.fragment, outer.fragment.javaClass.name)
                outer.fragment.mainActivity.addFragmentGrowIn(gifResultFragment, GifResultFragment::class.java.name, GifResultFragment::class.java.name)
            } else {
                // Not visible right now; the result is shown once the fragment returns
                outer.fragment.isSaved = true
            }
        }, 500)
    }
}
