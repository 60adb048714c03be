/*
 * Builds a ManageImageAdapter over the fragment's mBitmaps, a four-column grid layout and an
 * ItemTouchHelper driven by that adapter, and stores the adapter and the helper on the fragment.
 * Attaching them to the recycler view is posted to the UI thread.
 */
package com.qualeren.gifmaker.ui.fragment

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.qualeren.gifmaker.R
import com.qualeren.gifmaker.adapter.ManageImageAdapter
import com.qualeren.gifmaker.helper.ItemTouchHelperCallback

class ManageImageSetup(private val fragment: GifEditorFragment) : () -> Unit {
    override fun invoke() {
        fragment.mManageImageAdapter =
            ManageImageAdapter(
                fragment.mainActivity,
                fragment.mBitmaps,
                fragment
            )
        val layoutManager = GridLayoutManager(fragment.mainActivity, 4)
        // The !! cannot fail here, because the adapter was assigned just above.
        val callback = ItemTouchHelperCallback(fragment.mManageImageAdapter!!)
        fragment.mItemTouchHelper = ItemTouchHelper(callback)
        fragment.runOnUiThread {
            fragment.requireView().findViewById<RecyclerView>(R.id.rv_manage_image).apply {
                this.layoutManager = layoutManager
                this.adapter = fragment.mManageImageAdapter
            }
            // The touch helper is attached after the adapter is set, on the same recycler view.
            fragment.mItemTouchHelper.attachToRecyclerView(
                fragment.requireView().findViewById(
                    R.id.rv_manage_image
                )
            )
        }
    }
}
