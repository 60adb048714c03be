package com.qualeren.gifmaker.ui.fragment

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.qualeren.gifmaker.R
import com.qualeren.gifmaker.adapter.ManageImageAdapter
import com.qualeren.gifmaker.helper.ItemTouchHelperCallback

internal class PhotoToGifManageImageSetup(
    private val fragment: PhotoToGifFragment
): () -> Unit {
    override fun invoke() {
        // Built first because ItemTouchHelperCallback takes the adapter with !!.
        fragment.mManageImageAdapter = ManageImageAdapter(fragment.mainActivity, fragment.mBitmaps, fragment)

        val gridLayoutManager = GridLayoutManager(fragment.mainActivity, 4)
        fragment.mItemTouchHelper = ItemTouchHelper(
            ItemTouchHelperCallback(fragment.mManageImageAdapter!!)
        )

        // View work is posted via runOnUiThread, so invoke can run off the main thread.
        fragment.runOnUiThread {
            fragment.requireView().findViewById<RecyclerView>(R.id.rv_manage_image).apply {
                layoutManager = gridLayoutManager
                adapter = fragment.mManageImageAdapter
            }

            // Attached after the adapter is set on the same RecyclerView.
            fragment.mItemTouchHelper.attachToRecyclerView(
                fragment.requireView().findViewById<RecyclerView>(R.id.rv_manage_image)
            )
        }
    }
}
