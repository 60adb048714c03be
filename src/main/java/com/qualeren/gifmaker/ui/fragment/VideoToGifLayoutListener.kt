/*
 * Waits for the GPUImageView's first layout pass and stores its size as the bounds that decoded
 * frames must fit. It then shows a loading dialog that cannot be cancelled and starts decoding the
 * chosen clip range.
 */
package com.qualeren.gifmaker.ui.fragment

import android.view.ViewTreeObserver
import com.qualeren.gifmaker.R
import com.qualeren.gifmaker.ui.dialog.LoadingDialog
import jp.co.cyberagent.android.gpuimage.GPUImageView

class VideoToGifLayoutListener(
    private val path: String,
    private val start: Long,
    private val end: Long,
    private val fragment: VideoToGifFragment
    ) : ViewTreeObserver.OnGlobalLayoutListener
{
    override fun onGlobalLayout()
    {
        // Tranh bi lap

        val gpuImageView = fragment.requireView().findViewById<GPUImageView>(R.id.gpu_image_view)

        // Unregisters itself first, so later layout passes do not show the dialog again or restart
        // decoding.
        gpuImageView.viewTreeObserver.removeOnGlobalLayoutListener(this)

        fragment.w = fragment.requireView().findViewById<GPUImageView>(R.id.gpu_image_view).width
        fragment.h = fragment.requireView().findViewById<GPUImageView>(R.id.gpu_image_view).height

        fragment.mLoadingDialog.setMessage("Processing")
        fragment.mLoadingDialog.setCancelable(false)
        fragment.mLoadingDialog.show(fragment.mainActivity.supportFragmentManager, LoadingDialog::class.java.name)

        fragment.decodeVideo(path, start, end)
    }
}
