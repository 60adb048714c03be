package com.qualeren.gifmaker.ui.dialog

import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import com.qualeren.gifmaker.R
import com.qualeren.gifmaker.ui.view.ProgressImageView

/**
 * A spinner with one line of text. The text may be set before the view exists and from any
 * thread; it is shown once the view is created.
 */
class LoadingDialog : DialogFragment() {

    private var mMessage = ""
    // false hides the spinner, as for the error and countdown texts.
    private var mShowProgress = true
    // Set by show and cleared by dismiss or cancel, so repeated calls in either order are no-ops.
    private var mShown = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return inflater.inflate(R.layout.dialog_loading, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindMessage()
    }

    fun setMessage(message: String) {
        updateMessage(message)
    }

    fun updateMessage(message: String, showProgress: Boolean = true) {
        mMessage = message
        mShowProgress = showProgress
        if (Looper.myLooper() == Looper.getMainLooper()) {
            bindMessage()
        } else {
            Handler(Looper.getMainLooper()).post { bindMessage() }
        }
    }

    private fun bindMessage() {
        val root = view ?: return
        root.findViewById<TextView>(R.id.tv_message).text = mMessage
        val progress = root.findViewById<ProgressImageView>(R.id.img_progress)
        progress.visibility = if (mShowProgress) View.VISIBLE else View.GONE
        // A view is drawn while it has an animation, even when GONE, so the hidden spinner stops.
        if (!mShowProgress) progress.clearAnimation()
    }

    override fun show(manager: FragmentManager, tag: String?) {
        if (mShown) return
        mShown = true
        super.show(manager, tag)
    }

    override fun dismiss() {
        if (!mShown && !isAdded) return
        mShown = false
        // The fragment manager is set from show on, even before the add has run.
        @Suppress("DEPRECATION")
        if (fragmentManager != null) dismissAllowingStateLoss()
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        mShown = false
    }
}
