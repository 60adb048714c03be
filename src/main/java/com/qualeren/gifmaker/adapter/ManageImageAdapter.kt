/*
 * Lists the caller's bitmaps as narrow thumbnails that can be dragged and swiped through the
 * ItemTouchHelperAdapter callbacks. A drag does not reorder the list here; the move is reported to
 * the OnManageItemListener. A swipe removes the bitmap directly and updates the view. The remove
 * icon also only reports its index to the listener. When the listener is null, moves and remove
 * taps do nothing.
 */
package com.qualeren.gifmaker.adapter

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.qualeren.gifmaker.R
import com.qualeren.gifmaker.extension.dp2px
import com.qualeren.gifmaker.helper.ItemTouchHelperAdapter
import com.qualeren.gifmaker.helper.ItemTouchHelperViewHolder
import com.qualeren.gifmaker.listener.OnManageItemListener

class ManageImageAdapter(
    private val context: Context,
    private val bitmaps: MutableList<Bitmap>,
    private val listener: OnManageItemListener?
) :
    RecyclerView.Adapter<ManageImageAdapter.ImageHolder>(),
    ItemTouchHelperAdapter {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageHolder {
        return ImageHolder(
            LayoutInflater.from(context).inflate(
                R.layout.item_image_manage,
                parent,
                false
            )
        )
    }

    override fun getItemCount(): Int {
        return bitmaps.size
    }

    override fun onBindViewHolder(holder: ImageHolder, position: Int) {
        holder.bind(bitmaps[position])
    }

    /**
     * Returning true tells the touch helper the move was accepted, even though bitmaps is
     * unchanged here. The listener must reorder the list and notify the adapter itself.
     */
    override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
        listener?.onManageMove(fromPosition, toPosition)
        return true
    }

    override fun onItemDismiss(position: Int) {
        // bitmaps is the caller's list, so this removal changes it too.
        bitmaps.removeAt(position)
        // This animates only the removed row; the rows after it shift down by one position.
        notifyItemRemoved(position)
    }

    inner class ImageHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        ItemTouchHelperViewHolder {

        private val imgImage: AppCompatImageView = itemView.findViewById(R.id.img_image)
        private val imgRemove: AppCompatImageView = itemView.findViewById(R.id.img_remove)

        init {
            // This sets the width to a quarter of the screen, minus 1 dp on each side, so four
            // thumbnails fit in a row. For example, 1080 / 4 = 270, minus 2 × 3 gives 264 px when
            // 1f.dp2px() is 3.
            itemView.layoutParams.width =
                (context.resources.displayMetrics.widthPixels / 4 - 1f.dp2px() * 2)
        }

        fun bind(bitmap: Bitmap) {
            // The bitmap is center-cropped and scaled to a 90 dp square target.
            Glide.with(context)
                .load(bitmap)
                .centerCrop()
                .override(90f.dp2px())
                .into(imgImage)

            // The click listener is replaced on each bind. It reads the holder's position when
            // tapped, so it reports the current index after moves or removals.
            imgRemove.setOnClickListener {
                listener?.onManageRemove(adapterPosition)
            }
        }

        override fun onItemSelected() {
            // While the item is dragged, it shrinks to 95% as visual feedback.
            itemView.scaleX = 0.95F
            itemView.scaleY = 0.95F
        }

        override fun onItemClear() {
            // This restores full size once the drag or swipe ends.
            itemView.scaleX = 1F
            itemView.scaleY = 1F
        }
    }
}
