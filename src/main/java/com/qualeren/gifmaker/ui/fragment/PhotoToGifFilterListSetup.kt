package com.qualeren.gifmaker.ui.fragment

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.qualeren.gifmaker.R
import com.qualeren.gifmaker.adapter.FilterAdapter

internal class PhotoToGifFilterListSetup(
    private val fragment: PhotoToGifFragment,
    private val filterAdapter: FilterAdapter
): () -> Unit {
    /**
     * No thread hop here, so invoke must run on the main thread while the view exists, or
     * requireView throws.
     */
    override fun invoke() {
        fragment.requireView().findViewById<RecyclerView>(R.id.rv_filter).apply {
            // Horizontal, not reversed.
            layoutManager = LinearLayoutManager(
                fragment.mainActivity,
                LinearLayoutManager.HORIZONTAL,
                false
            )

            adapter = filterAdapter
        }
    }
}
