package com.qualeren.gifmaker.ui.fragment

import com.qualeren.gifmaker.adapter.FilterAdapter
import com.qualeren.gifmaker.util.GPUImageFilterTools

class FilterAdapterSetup(val fragment: GifEditorFragment)  : () -> Unit {
    override fun invoke() {
        val filters2: GPUImageFilterTools.FilterList2 =
            GPUImageFilterTools.getFilters2()

        val filterAdapter = FilterAdapter(fragment.mainActivity, filters2, FilterSelected(this))
        // The filter list and adapter are built first; only attaching them to the RecyclerView
        // runs on the UI thread.
        fragment.runOnUiThread(FilterListSetup(this, filterAdapter))
    }
}
