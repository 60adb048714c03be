/*
 * Runs once, after the GPU image view has been laid out. It records the view's width and height on
 * the fragment, shows the loading dialog and starts decoding the GIF's frames on an IO thread,
 * delivering them on the main thread. The subscription is kept in the fragment's mDisposable.
 */
package com.qualeren.gifmaker.ui.fragment

import android.view.ViewTreeObserver
import com.qualeren.gifmaker.R
import com.qualeren.gifmaker.model.Gif
import com.qualeren.gifmaker.ui.dialog.LoadingDialog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import jp.co.cyberagent.android.gpuimage.GPUImageView

class GifLayoutListener(private val gif: Gif, private val fragment: GifEditorFragment) :
    ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // Removing the listener first keeps later layout passes from loading the GIF again.
        fragment.requireView().findViewById<GPUImageView>(R.id.gpu_image_view).viewTreeObserver.removeOnGlobalLayoutListener(
            this
        )
        // The size is read here because it is only measured once layout has happened.
        fragment.w = fragment.requireView().findViewById<GPUImageView>(R.id.gpu_image_view).width
        fragment.h = fragment.requireView().findViewById<GPUImageView>(R.id.gpu_image_view).height
        fragment.mLoadingDialog.show(
            fragment.mainActivity.supportFragmentManager,
            LoadingDialog::class.java.name
        )
        fragment.mDisposable.add(
            fragment.getImageObservable(gif.path)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(fragment.getImageObserver())
        )
    }
}
