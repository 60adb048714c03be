/*
 * Shows a category's stickers in a grid six columns wide. init builds an adapter from
 * category.stickers and the String callback, then returns the view so calls can be chained.
 */
package com.qualeren.gifmaker.ui.view

import android.content.Context

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.qualeren.gifmaker.adapter.StickerRecyclerViewAdapter
import com.qualeren.gifmaker.model.StickerCategory

class StickerRecyclerView : RecyclerView {

    private var stickerRecyclerViewAdapter: StickerRecyclerViewAdapter? = null

    constructor(context: Context): super(context) {
        layoutManager = GridLayoutManager(context, 6)
    }

    /**
     * Each call replaces any earlier adapter.
     */
    fun init(category: StickerCategory, listener: (String) -> Unit): StickerRecyclerView = apply {
        stickerRecyclerViewAdapter = StickerRecyclerViewAdapter(context, category.stickers, listener)
        adapter = stickerRecyclerViewAdapter
    }
}
