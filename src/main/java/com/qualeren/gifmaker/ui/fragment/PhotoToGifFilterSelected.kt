package com.qualeren.gifmaker.ui.fragment

import com.qualeren.gifmaker.R
import com.qualeren.gifmaker.util.GPUImageFilterTools
import jp.co.cyberagent.android.gpuimage.GPUImageView
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter

internal class PhotoToGifFilterSelected(private val outer: PhotoToGifFilterAdapterSetup) : (GPUImageFilter, Int) -> Unit {
    override fun invoke(filter: GPUImageFilter, percent: Int) {
        // Throws if the fragment's view has already been destroyed.
        outer.fragment.view!!.findViewById<GPUImageView>(R.id.gpu_image_view).setFilter(filter)
        // Each pick replaces the previous adjuster, even when the new filter can't be adjusted.
        outer.fragment.mFilterAdjuster = GPUImageFilterTools.FilterAdjuster(filter)
        // Filters with no adjustable parameter are applied as they are.
        if (outer.fragment.mFilterAdjuster!!.canAdjust()) {
            outer.fragment.mFilterAdjuster!!.adjust(percent)
        }
    }
}
