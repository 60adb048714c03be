/*
 * Shows a growing strip of bitmap thumbnails in a RecyclerView. Frames are appended one at a time
 * through addBitmap, and each one is bound to an item whose width is a fixed share of the strip.
 */
package com.qualeren.gifmaker.ui.view.videotrimmer

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.qualeren.gifmaker.R

class VideoTrimmerAdapter(context: Context) :
    RecyclerView.Adapter<VideoTrimmerAdapter.VideoTrimmerHolder>() {
    private val bitmaps: ArrayList<Bitmap> = arrayListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideoTrimmerHolder {
        return VideoTrimmerHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.video_thumb_item_layout,
                parent,
                false
            )
        )
    }

    override fun getItemCount(): Int = bitmaps.size


    override fun onBindViewHolder(holder: VideoTrimmerHolder, position: Int) {
        holder.bind(bitmaps[position])
    }

    fun addBitmap(bitmap: Bitmap) {
        bitmaps.add(bitmap)
        // Only the new last position is announced, so items already on screen are not rebound when
        // a frame arrives.
        notifyItemInserted(bitmaps.size - 1)
    }

    inner class VideoTrimmerHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val imgThumb by lazy { itemView.findViewById<AppCompatImageView>(R.id.img_thumb) }

        init {
            // The strip width divided by the range count makes that many thumbnails fill the
            // strip; integer division drops any remainder.
            imgThumb.layoutParams.width = VideoTrimmerUtil.VIDEO_FRAMES_WIDTH / VideoTrimmerUtil.MAX_COUNT_RANGE
        }

        fun bind(bitmap: Bitmap) {
            imgThumb.setImageBitmap(bitmap)
        }
    }

}
