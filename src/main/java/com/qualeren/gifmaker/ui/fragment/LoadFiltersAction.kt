/*
 * Builds the filter list adapter, with FilterSelectedHandler handling picks, then posts
 * BindFilterListAction so the list is bound on the UI thread.
 */
package com.qualeren.gifmaker.ui.fragment

import com.qualeren.gifmaker.adapter.FilterAdapter
import com.qualeren.gifmaker.util.GPUImageFilterTools

internal class LoadFiltersAction(
    val fragment: VideoToGifFragment
) : () -> Unit {
    override fun invoke() {
        val filters = GPUImageFilterTools.getFilters()
        val adapter = FilterAdapter(
            fragment.activity!!,
            filters,
            FilterSelectedHandler(this)
        )
        fragment.runOnUiThread(BindFilterListAction(this, adapter))
    }
}
