/*
 * Runs once, after the fragment's GPU image view is first laid out. It copies the view's measured
 * width and height into the fragment and shows a loading dialog that cannot be cancelled. It then
 * starts the fragment's bitmap pipeline for the given photos: the work runs on the IO scheduler
 * and results reach the fragment's observer on the main thread.
 */
package com.qualeren.gifmaker.ui.fragment

import android.view.ViewTreeObserver
import com.qualeren.gifmaker.R
import com.qualeren.gifmaker.model.Photo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import jp.co.cyberagent.android.gpuimage.GPUImageView

internal class GpuImageLayoutListener(
    private val photos: ArrayList<Photo>,
    private val fragment: PhotoToGifFragment
): ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // Unregistering first stops later layout passes from opening another dialog and starting
        // the load again.
        fragment.requireView().findViewById<GPUImageView>(R.id.gpu_image_view)
            .viewTreeObserver.removeOnGlobalLayoutListener(this)

        fragment.w = fragment.requireView().findViewById<GPUImageView>(R.id.gpu_image_view).width
        fragment.h = fragment.requireView().findViewById<GPUImageView>(R.id.gpu_image_view).height

        val dialog = fragment.mLoadingDialog
        dialog.setMessage("Processing")
        dialog.setCancelable(false)
        fragment.mLoadingDialog.show(fragment.mainActivity.supportFragmentManager, dialog.javaClass.name)

        // Adding the subscription to the fragment's disposable container lets the fragment cancel
        // the load.
        fragment.mDisposable.add(
            fragment.getBitmapObservable(photos)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(fragment.getBitmapObserver())
        )

    }
}
