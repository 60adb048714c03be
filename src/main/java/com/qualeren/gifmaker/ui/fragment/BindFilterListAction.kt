/*
 * Attaches a ready filter adapter to the horizontal filter list; LoadFiltersAction posts it to the
 * UI thread, and it relies on the fragment still having both a view and an activity.
 */
package com.qualeren.gifmaker.ui.fragment

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.qualeren.gifmaker.R
import com.qualeren.gifmaker.adapter.FilterAdapter

internal class BindFilterListAction(
    private val owner: LoadFiltersAction,
    private val filterAdapter: FilterAdapter
) : () -> Unit {
    override fun invoke() {
        owner.fragment.view!!.findViewById<RecyclerView>(R.id.rv_filter).apply {
            layoutManager = LinearLayoutManager(owner.fragment.activity!!, LinearLayoutManager.HORIZONTAL, false)
            adapter = filterAdapter
        }
    }
}
