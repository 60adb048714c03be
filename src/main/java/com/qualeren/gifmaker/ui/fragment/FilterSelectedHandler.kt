/*
 * Applies the filter picked in the filter list to the preview view, so later frame exports read it
 * from there, and gives the fragment a new adjuster for it.
 */
package com.qualeren.gifmaker.ui.fragment

import com.qualeren.gifmaker.R
import com.qualeren.gifmaker.util.GPUImageFilterTools
import jp.co.cyberagent.android.gpuimage.GPUImageView
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter

internal class FilterSelectedHandler(
    private val owner: LoadFiltersAction
) : (GPUImageFilter, Int) -> Unit {
    override fun invoke(filter: GPUImageFilter, indexFilter: Int) {
        val gpuImageView = owner.fragment.view!!.findViewById<GPUImageView>(R.id.gpu_image_view)
        gpuImageView.filter = filter
        // The adjuster is replaced on every pick, so it always matches the current filter; the
        // index is passed to adjust only when that filter can be adjusted.
        owner.fragment.mFilterAdjuster = GPUImageFilterTools.FilterAdjuster(filter)
        owner.fragment.mFilterAdjuster!!.run {
            if (this.canAdjust()) {
                this.adjust(indexFilter)
            }
        }
    }
}
