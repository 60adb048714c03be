/*
 * Shows a three-column grid of square cells, each loading an image from a URL string with Glide
 * and passing that URL to the listener when tapped. Cell size is set once per holder from the
 * screen width. Image decode size is set separately on each bind.
 */
package com.qualeren.gifmaker.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.qualeren.gifmaker.R
import com.qualeren.gifmaker.extension.dp2px

class LibraryAdapter(
    private val context: Context,
    private val urls: List<String>,
    private val listener: (String) -> Unit
) : RecyclerView.Adapter<LibraryAdapter.LibraryHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LibraryHolder {
        return LibraryHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_library,
                parent,
                false
            )
        )
    }

    override fun getItemCount(): Int {
        return urls.size
    }

    override fun onBindViewHolder(holder: LibraryHolder, position: Int) {
        holder.bind(urls[position])
    }

    inner class LibraryHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val imgGifLibrary: AppCompatImageView = itemView.findViewById(R.id.img_gif_library)

        fun bind(url: String) {
            // override with one argument asks for a square target, so if 120f.dp2px() is 360, the
            // image is decoded at 180 by 180. The cross-fade lasts 300 ms.
            Glide.with(context)
                .load(url)
                .override(120f.dp2px() / 2)
                .transition(DrawableTransitionOptions.withCrossFade(300))
                .centerCrop()
                .into(imgGifLibrary)
        }

        init {
            // This sets the cell to a third of the screen width, minus a 12 dp margin. If the
            // screen is 1080 px and 12f.dp2px() is 36, each side is 324 px. Height equals width,
            // so every cell is square.
            val width = context.resources.displayMetrics.widthPixels / 3 - 12f.dp2px()
            itemView.layoutParams.width = width
            itemView.layoutParams.height = width
            itemView.setOnClickListener { listener.invoke(urls[adapterPosition]) }
        }
    }
}
