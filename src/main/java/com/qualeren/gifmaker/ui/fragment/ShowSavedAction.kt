/*
 * After a half-second delay it shows a toast with the saved path. If the fragment is still on
 * screen, it closes the loading dialog and replaces the fragment with a GifResultFragment for the
 * output file.
 */
package com.qualeren.gifmaker.ui.fragment

import android.os.Handler

internal class ShowSavedAction(
    private val owner: GifCompleteHandler,
    private val savedPath: String
) : () -> Unit {
    override fun invoke() {
        Handler().postDelayed({
            owner.fragment.showToast("Saved to $savedPath")
            // Off screen, only the isSaved flag is set, and the dialog and fragments are left as
            // they are.
            if (owner.fragment.isOnScreen) {
                owner.fragment.mLoadingDialog.dismiss()
                val resultFragment = GifResultFragment.instance(owner.file.path)
                owner.fragment.mainActivity.removeFragment(
                    owner.fragment,
                    owner.fragment::class.java.name
                )
                owner.fragment.mainActivity.addFragmentGrowIn(
                    resultFragment,
                    GifResultFragment::class.java.name,
                    GifResultFragment::class.java.name
                )
            } else {
                owner.fragment.isSaved = true
            }
        }, 500)
    }
}
