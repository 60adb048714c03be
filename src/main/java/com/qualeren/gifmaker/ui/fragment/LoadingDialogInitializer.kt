/*
 * Builds a new LoadingDialog that shows "Processing" and that the user may cancel.
 */
package com.qualeren.gifmaker.ui.fragment

import com.qualeren.gifmaker.ui.dialog.LoadingDialog

object LoadingDialogInitializer : () -> LoadingDialog {
    override fun invoke(): LoadingDialog {
        return LoadingDialog().apply {
            setMessage("Processing")
            isCancelable = true
        }
    }
}
