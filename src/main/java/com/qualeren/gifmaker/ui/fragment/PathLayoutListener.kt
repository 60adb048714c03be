/*
 * Does the same as the GIF-based layout listener but starts from a plain path string. Once the GPU
 * image view has been laid out, it removes itself, stores the measured width and height on the
 * fragment, shows the loading dialog and subscribes to the frame stream on IO, observing on the
 * main thread.
 */
package com.qualeren.gifmaker.ui.fragment

import android.view.ViewTreeObserver
import com.qualeren.gifmaker.R
import com.qualeren.gifmaker.ui.dialog.LoadingDialog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import jp.co.cyberagent.android.gpuimage.GPUImageView

class PathLayoutListener(private val path: String, private val fragment: GifEditorFragment) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // Removing the listener first means the load starts only once, even if layout runs again.
        fragment.requireView().findViewById<GPUImageView>(R.id.gpu_image_view).viewTreeObserver.removeOnGlobalLayoutListener(this)
        fragment.w = fragment.requireView().findViewById<GPUImageView>(R.id.gpu_image_view).width
        fragment.h = fragment.requireView().findViewById<GPUImageView>(R.id.gpu_image_view).height
        fragment.mLoadingDialog.show(
            fragment.mainActivity.supportFragmentManager,
            LoadingDialog::class.java.name
        )
        fragment.mDisposable.add(
            fragment.getImageObservable(path)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(fragment.getImageObserver())
        )
    }
}
