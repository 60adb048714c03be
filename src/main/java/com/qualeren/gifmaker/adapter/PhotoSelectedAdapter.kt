/*
 * Shows the photos picked so far as a row of thumbnails, each with a remove icon. A tap on the
 * icon hands the current adapter position to the lambda passed in. The adapter only reads images;
 * removing the entry and notifying the change are left to that lambda.
 */
package com.qualeren.gifmaker.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.qualeren.gifmaker.R
import com.qualeren.gifmaker.extension.dp2px
import com.qualeren.gifmaker.model.Photo

class PhotoSelectedAdapter(
    private val context: Context,
    private val images: MutableList<Photo>,
    private val listener: (Int) -> Unit
) : RecyclerView.Adapter<PhotoSelectedAdapter.PhotoSelectedHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoSelectedHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.item_image_selected, parent, false)
        return PhotoSelectedHolder(view)
    }

    override fun getItemCount(): Int = images.size

    override fun onBindViewHolder(holder: PhotoSelectedHolder, position: Int) {
        holder.bind(images[position])
    }

    inner class PhotoSelectedHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val imgPhoto = itemView.findViewById<AppCompatImageView>(R.id.img_photo)
        private val imgRemove = itemView.findViewById<AppCompatImageView>(R.id.img_remove)
        /**
         * The remove listener is reattached on every bind and reads adapterPosition at tap time,
         * so the index stays current after earlier photos are removed.
         */
        fun bind(photo: Photo){
            Glide.with(context)
                .load(photo.path)
                .centerCrop()
                .override(dp2px(90f)/2)
                .into(imgPhoto)
            imgRemove.setOnClickListener {
                listener(adapterPosition)
            }
        }
    }
}
