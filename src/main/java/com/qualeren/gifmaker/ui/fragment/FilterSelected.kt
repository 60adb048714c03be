/*
 * Handles a filter pick from the adapter by applying the filter to the GPUImageView preview and
 * storing a matching FilterAdjuster on the fragment.
 */
package com.qualeren.gifmaker.ui.fragment

import jp.co.cyberagent.android.gpuimage.GPUImageView
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter

import com.qualeren.gifmaker.R
import com.qualeren.gifmaker.util.GPUImageFilterTools

class FilterSelected(private val setup: FilterAdapterSetup) : (GPUImageFilter, Int) -> Unit {
    override fun invoke(filter: GPUImageFilter, percent: Int) {
        setup.fragment.requireView().findViewById<GPUImageView>(R.id.gpu_image_view).setFilter(filter)
        // A new adjuster is built on each pick, so later adjustments target the filter just set.
        setup.fragment.mFilterAdjuster = GPUImageFilterTools.FilterAdjuster(filter)

        // The non-null assertion rests on the field being assigned on the line above.
        with(setup.fragment.mFilterAdjuster!!) {
            // Non-adjustable filters keep their defaults; percent is applied only to adjustable ones.
            if (!canAdjust()) return
            adjust(percent)
        }
    }
}
