/*
 * Shows the user's saved gifs as square thumbnails, with a header at position 0 that shows the
 * saved name and a gif count. The layout id returned by getItemViewType doubles as the view type,
 * so onCreateViewHolder inflates whichever layout that method picked. The header's edit icon opens
 * a name dialog, which writes to SettingsPrefs and then calls onEdited on the listener. Taps on an
 * item and on its delete icon pass the adapter position to the listener; the adapter itself never
 * changes gifs.
 */
package com.qualeren.gifmaker.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions
import com.qualeren.gifmaker.R
import com.qualeren.gifmaker.extension.dp2px
import com.qualeren.gifmaker.listener.OnMyGifListener
import com.qualeren.gifmaker.model.Gif
import com.qualeren.gifmaker.util.SettingsPrefs

class MyGifAdapter(
    private val context: Context,
    private val gifs: MutableList<Gif>,
    private val listener: OnMyGifListener?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Position 0 always maps to the header, so gifs[0] is never bound as a thumbnail; every other
     * position uses the item layout.
     */
    override fun getItemViewType(position: Int): Int {
        if (position == 0) return R.layout.item_my_gif_header
        return R.layout.item_my_gif_item
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any view type other than the two layout ids throws, which only happens if
        // getItemViewType gains a case that is not handled here.
        when (viewType) {
            R.layout.item_my_gif_header -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_my_gif_header, parent, false)
                return HeaderHolder(view)
            }
            R.layout.item_my_gif_item -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_my_gif_item, parent, false)
                return ItemHolder(view)
            }
            else -> throw IllegalStateException("unknown viewType $viewType")
        }
    }

    /**
     * The header is counted because gifs holds a placeholder entry at index 0, so an empty list
     * shows no header at all.
     */
    override fun getItemCount(): Int = gifs.size

    /**
     * Item holders index gifs by position with no offset, because index 0 is the header's slot.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is HeaderHolder) holder.bind()
        else if (holder is ItemHolder) holder.bind(gifs[position])
    }

    inner class HeaderHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val tvName=itemView.findViewById<TextView>(R.id.tv_name)
        private val tvGifNumber=itemView.findViewById<TextView>(R.id.tv_gif_number)
        private val imgEdit=itemView.findViewById<AppCompatImageView>(R.id.img_edit)

        /**
         * The click listener is set once at creation because the dialog does not depend on the
         * bound position.
         */
        init {
            imgEdit.setOnClickListener {
                showDialog()
            }
        }

        /**
         * With five entries in gifs, the count text receives 4.
         */
        fun bind() {
            tvName.text = SettingsPrefs.name
            // the first entry of the list stands for the header, so it is not counted
            tvGifNumber.text=context.getString(R.string.number_gif, gifs.size - 1)
        }
    }

    /**
     * On OK the trimmed text, which may be empty, replaces the saved name. This method does not
     * refresh the header, so redrawing is left to whoever handles onEdited. Cancel changes
     * nothing.
     */
    fun showDialog() {
        val builder = AlertDialog.Builder(context)
        // The layout is inflated with a null parent because the dialog supplies its own container.
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_edit_name, null)
        val edtName = view.findViewById<EditText>(R.id.edt_name)
        builder.setTitle("Your Name")
        builder.setView(view)
        builder.setPositiveButton("OK") { _, _ ->
            SettingsPrefs.name = edtName.text.toString().trim()
            listener?.onEdited()
        }
        builder.setNegativeButton("Cancel", null)
        builder.show()
    }


    inner class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val imgImage=itemView.findViewById<AppCompatImageView>(R.id.img_image)
        private val imgDelete=itemView.findViewById<AppCompatImageView>(R.id.img_delete)

        init {
            // Each cell is a square, half the screen width minus 24dp. On a 1080px screen where
            // dp2px(24f) gives 72, each side is 540 - 72 = 468px.
            val widthImage = itemView.context.resources.displayMetrics.widthPixels / 2 - dp2px(24f)
            itemView.layoutParams.width = widthImage
            itemView.layoutParams.height = widthImage
            itemView.setOnClickListener {
                // adapterPosition is read at tap time rather than captured in bind, so the index
                // it hands over matches gifs directly, header slot included.
                listener?.onClick(adapterPosition, gifs[adapterPosition])
            }
            // Only the position is passed; removing the gif from the list and notifying the
            // adapter are up to the listener.
            imgDelete.setOnClickListener { listener?.onDelete(adapterPosition) }
        }

        /**
         * asBitmap loads a static image rather than an animation, which cross-fades in over 300
         * ms. It is decoded at half of 180dp while centerCrop fills the square.
         */
        fun bind(gif: Gif) {
            Glide.with(context)
                .asBitmap()
                .load(gif.path)
                .centerCrop()
                .transition(BitmapTransitionOptions.withCrossFade(300))
                .override(dp2px(180f) / 2)
                .into(imgImage)
        }
    }
}
