/*
 * Builds a FilterAdapter from the GPUImage filter list, with FilterSelected as its pick callback,
 * then posts FilterListSetup to the UI thread to attach the adapter.
 */
package com.qualeren.gifmaker.ui.fragment

import com.qualeren.gifmaker.adapter.FilterAdapter
import com.qualeren.gifmaker.util.GPUImageFilterTools

class FilterAdapterSetup(val fragment: GifEditorFragment)  : () -> Unit {
    override fun invoke() {
        val filters: GPUImageFilterTools.FilterList =
            GPUImageFilterTools.getFilters()

        val filterAdapter = FilterAdapter(fragment.mainActivity, filters, FilterSelected(this))
        fragment.runOnUiThread(FilterListSetup(this, filterAdapter))
    }
}
