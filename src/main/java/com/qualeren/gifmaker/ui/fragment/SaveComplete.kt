/*
 * After a save, waits 500 ms and toasts the saved path. If the fragment is on screen, it replaces
 * the editor with a GifResultFragment for the file; otherwise it only sets isSaved.
 */
package com.qualeren.gifmaker.ui.fragment

import android.os.Handler

class SaveComplete(private val callback: SaveCompleteCallback, private val path: String) :
    () -> Unit {
    override fun invoke() {
        Handler().postDelayed({
            callback.fragment.run {
                showToast("Saved to $path")
                if (isOnScreen) {
                    mLoadingDialog.dismiss()
                    val instance = GifResultFragment.instance(callback.file.path)
                    mainActivity.removeFragment(this, this.javaClass.name)
                    mainActivity.addFragmentGrowIn(instance, GifResultFragment::class.java.name, GifResultFragment::class.java.name)
                } else {
                    isSaved = true
                }
            }
        }, 500)
    }
}
