/*
 * Shows stickers, given as URI strings, in cells sized from the screen width, and passes the
 * tapped sticker's string to the lambda.
 */
package com.qualeren.gifmaker.adapter

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.qualeren.gifmaker.R
import com.qualeren.gifmaker.extension.dp2px

class StickerRecyclerViewAdapter(
    val context: Context,
    private val stickers: MutableList<String>,
    private val listener: (String) -> Unit
) : RecyclerView.Adapter<StickerRecyclerViewAdapter.StickerHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StickerHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_sticker, parent, false)
        return StickerHolder(view)
    }

    override fun onBindViewHolder(holder: StickerHolder, position: Int) {
        holder.bind(stickers[position])
    }

    override fun getItemCount(): Int = stickers.size

    inner class StickerHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val imgSticker = itemView.findViewById<AppCompatImageView>(R.id.img_sticker)

        init {
            // Each cell is a sixth of the screen wide and a seventh high, for example 180 by 154px
            // on a 1080px screen. The size is set once per holder because it depends only on the
            // display.
            itemView.layoutParams.width = context.resources.displayMetrics.widthPixels / 6
            itemView.layoutParams.height = context.resources.displayMetrics.widthPixels / 7
        }

        fun bind(sticker: String) {
            // Each string is parsed into a Uri before loading and is decoded at 40dp square.
            Glide.with(context).load(Uri.parse(sticker))
                .override(dp2px(40f))
                .into(imgSticker)
            // The string is looked up in stickers at tap time through adapterPosition rather than
            // taken from the bound argument, so it reflects the list as it stands then.
            itemView.setOnClickListener {
                listener(stickers[adapterPosition])
            }
        }
    }
}
