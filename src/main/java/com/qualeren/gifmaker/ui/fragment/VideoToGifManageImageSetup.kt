package com.qualeren.gifmaker.ui.fragment

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.qualeren.gifmaker.R
import com.qualeren.gifmaker.adapter.ManageImageAdapter
import com.qualeren.gifmaker.helper.ItemTouchHelperCallback

class VideoToGifManageImageSetup(private val fragment: VideoToGifFragment) : () -> Unit
{
    override fun invoke()
    {
        // The adapter is handed fragment.mBitmaps as its list.
        fragment.mManageImageAdapter = ManageImageAdapter(
            context = fragment.mainActivity,
            bitmaps = fragment.mBitmaps,
            listener = fragment
        )

        // A four-column grid.
        val layoutManager = GridLayoutManager(fragment.mainActivity, 4)
        // The adapter was assigned just above, so !! finds it set.
        val itemTouchCallback = ItemTouchHelperCallback(fragment.mManageImageAdapter!!)
        fragment.mItemTouchHelper = ItemTouchHelper(itemTouchCallback)

        // Adapter and helper are built on the calling thread. Only the view wiring runs on the UI
        // thread.
        fragment.runOnUiThread {
            fragment.requireView().findViewById<RecyclerView>(R.id.rv_manage_image).run {
                this.layoutManager = layoutManager
                adapter = fragment.mManageImageAdapter
            }
            // The touch helper is attached after the adapter and layout manager are set on the
            // same RecyclerView.
            fragment.mItemTouchHelper.attachToRecyclerView(fragment.requireView().findViewById(R.id.rv_manage_image))
        }
    }
}
