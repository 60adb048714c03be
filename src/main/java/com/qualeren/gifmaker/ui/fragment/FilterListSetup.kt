/*
 * Attaches the prepared filter adapter to the rv_filter RecyclerView on the UI thread, laid out as
 * one horizontal row.
 */
package com.qualeren.gifmaker.ui.fragment

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.qualeren.gifmaker.R
import com.qualeren.gifmaker.adapter.FilterAdapter

class FilterListSetup(private val setup: FilterAdapterSetup, private val filterAdapter: FilterAdapter) : () -> Unit {
    override fun invoke() {
        setup.fragment.requireView().findViewById<RecyclerView>(R.id.rv_filter).run {
            // Horizontal and not reversed, so filters appear in adapter order from the start edge.
            layoutManager = LinearLayoutManager(setup.fragment.activity, RecyclerView.HORIZONTAL, false)
            adapter = filterAdapter
        }
    }
}
