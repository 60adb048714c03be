package com.qualeren.gifmaker.ui.fragment

import com.qualeren.gifmaker.adapter.FilterAdapter
import com.qualeren.gifmaker.util.GPUImageFilterTools

internal class PhotoToGifFilterAdapterSetup(val fragment: PhotoToGifFragment) : () -> Unit {
    override fun invoke() {
        val filterAdapter = FilterAdapter(fragment.mainActivity, GPUImageFilterTools.getFilters(), PhotoToGifFilterSelected(this))
        // Setting the adapter has to happen on the UI thread, whatever thread this runs on.
        fragment.runOnUiThread(PhotoToGifFilterListSetup(fragment, filterAdapter))
    }
}
