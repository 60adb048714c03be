/*
 * Shows photos, GIFs and videos as thumbnails in a sectioned RecyclerView, with a collapsible
 * sub-header wherever the bucket changes between neighbouring items. The library asks
 * onPlaceSubheaderBetweenItems where headers go, then binds headers from the first medium after
 * them and binds items by their index in media. Glide loads every thumbnail, and each medium type
 * gets its own overlay: a count badge and zoom icon for photos, a GIF label for GIFs, and a
 * duration for videos. Clicks go to the optional listener. The caller changes per-item counts
 * through addOne, removeOne and clearAll, and onBindItemViewHolder shows them again when items are
 * rebound.
 */
package com.qualeren.gifmaker.adapter

import android.content.Context
import android.util.SparseIntArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.graphics.drawable.Drawable
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.target.CustomViewTarget
import com.bumptech.glide.request.target.DrawableImageViewTarget
import com.bumptech.glide.request.transition.Transition
import com.qualeren.gifmaker.R
import com.qualeren.gifmaker.extension.beGone
import com.qualeren.gifmaker.extension.beVisible
import com.qualeren.gifmaker.extension.dp2px
import com.qualeren.gifmaker.model.Gif
import com.qualeren.gifmaker.model.Medium
import com.qualeren.gifmaker.model.Photo
import com.qualeren.gifmaker.model.Video
import com.zhukic.sectionedrecyclerview.SectionedRecyclerViewAdapter

import java.util.concurrent.TimeUnit

class MediaPickerAdapter(
    private val context: Context,
    private var media: List<Medium>,
    private val listener: OnItemClickListener?
) :
    SectionedRecyclerViewAdapter<MediaPickerAdapter.SubHeaderHolder, MediaPickerAdapter.MediaHolder>() {

    interface OnItemClickListener {
        fun onSubHeaderClicked(position: Int)
        fun onItemClicked(medium: Medium, position: Int, holder: MediaHolder)
        fun onZoomIconClick(itemView: View, medium: Medium)
    }

    /**
     * Count per index in media; a key that was never set reads as 0, which hides the badge.
     */
    private var countIntArray = SparseIntArray()

    /**
     * Loaded once and shared by every item click, so all tapped items replay the same Animation
     * instance.
     */
    private val anim = AnimationUtils.loadAnimation(context, R.anim.scale_up_then_down)

    class MediaHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imgImage: AppCompatImageView
        val tvLabelGIF: TextView
        val tvCount: TextView
        val tvDuration: TextView
        val imgZoom: AppCompatImageView

        init {
            imgImage = itemView.findViewById(R.id.img_photo)
            tvLabelGIF = itemView.findViewById(R.id.tv_label_gif)
            tvCount = itemView.findViewById(R.id.tv_count)
            tvDuration = itemView.findViewById(R.id.tv_duration)
            imgZoom = itemView.findViewById(R.id.img_icon_zoom)

            // Three items per row, minus a 1dp margin on each side
            val res = itemView.context.resources
            // For example, a 1080px-wide screen where dp2px(1f) returns 3 gives 360 - 6 = 354px
            // per item.
            itemView.layoutParams.width = res.displayMetrics.widthPixels / 3 - dp2px(1f) * 2
        }
    }

    class SubHeaderHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvSubHeader: TextView
        var imgArrow: AppCompatImageView

        init {
            tvSubHeader = itemView.findViewById(R.id.tv_sub_header)
            imgArrow = itemView.findViewById(R.id.img_arrow)
        }
    }

    override fun onCreateItemViewHolder(parent: ViewGroup, viewType: Int): MediaHolder {
        val viewItem = LayoutInflater.from(context).inflate(R.layout.item_image, parent, false)

        return MediaHolder(viewItem)
    }

    override fun onCreateSubheaderViewHolder(parent: ViewGroup, viewType: Int): SubHeaderHolder {
        val viewSub = LayoutInflater.from(context).inflate(R.layout.item_section_image, parent, false)
        return SubHeaderHolder(viewSub)
    }

    override fun onBindSubheaderViewHolder(subHeaderHolder: SubHeaderHolder, nextItemPosition: Int) {

        // adapterPosition includes the sub-header rows, so the library maps it to a section index.
        // The arrow points up while that section is expanded and down while it is collapsed.
        val sectionIndexSub = getSectionIndex(subHeaderHolder.adapterPosition)

        if (isSectionExpanded(sectionIndexSub)) {
            subHeaderHolder.imgArrow.setImageDrawable(
                ContextCompat.getDrawable(
                    context,
                    R.drawable.arrow_up
                )
            )
        } else {
            subHeaderHolder.imgArrow.setImageDrawable(
                ContextCompat.getDrawable(
                    context,
                    R.drawable.arrow_down
                )
            )
        }


        // nextItemPosition is the media index of the first item under this header, so its
        // bucketName names the section.
        val medium = media[nextItemPosition]

        subHeaderHolder.tvSubHeader.text = medium.bucketName

        subHeaderHolder.itemView.setOnClickListener {
            // adapterPosition is read when the click happens rather than at bind time, so the
            // listener gets the header's current row.
            listener?.onSubHeaderClicked(subHeaderHolder.adapterPosition)
        }

    }

    override fun onPlaceSubheaderBetweenItems(position: Int): Boolean {
        // A header goes between two neighbours whose bucket IDs differ. For example, IDs A, A, B
        // put one header between indexes 1 and 2, so each bucket must be contiguous in media to
        // get a single header.
        return media[position].bucketID != media[position + 1].bucketID
    }

    override fun onBindItemViewHolder(holder: MediaHolder, position: Int) {
        // position is an index into media, not an adapter row that counts headers.
        val medium = media[position]

        if (medium is Photo) {

            // Photos load as drawables and are shown by the custom target below. The size is half
            // of 120dp converted to pixels.
            Glide.with(context)
                .asDrawable()
                .load(medium.path)
                .transition(DrawableTransitionOptions.withCrossFade(300))
                .override(dp2px(120f) / 2)
                .into(object : CustomViewTarget<AppCompatImageView, Drawable>(holder.imgImage) {
                    override fun onLoadFailed(errorDrawable: Drawable?) {

                    }

                    override fun onResourceCleared(placeholder: Drawable?) {
                        holder.imgImage.setImageDrawable(placeholder)
                    }

                    override fun onResourceReady(
                        resource: Drawable,
                        transition: Transition<in Drawable>?
                    ) {
                        // When the cross-fade returns false it has not applied the drawable, so
                        // the drawable is set directly.
                        if (transition != null && !transition.transition(
                                resource,
                                DrawableImageViewTarget(holder.imgImage)
                            )
                        ) {
                            holder.imgImage.setImageDrawable(resource)
                        }
                    }

                })


            holder.itemView.setOnClickListener {
                it.startAnimation(anim)
                // position is captured at bind time, while addOne looks the index up again from
                // the holder's current adapter position.
                listener?.onItemClicked(medium, position, holder)
            }

            // Holders are recycled, so both branches are needed to keep a reused view from showing
            // an earlier item's count.
            val count = countIntArray[position]
            when (count) {
                0 -> {
                    holder.tvCount.beGone()
                }

                else -> {
                    holder.tvCount.beVisible()
                    holder.tvCount.text = count.toString()
                }
            }

            holder.imgZoom.beVisible()
            holder.imgZoom.setOnClickListener {
                listener?.onZoomIconClick(holder.itemView, medium)
            }

        }

        if (medium is Gif) {
            // GIFs load as bitmaps, so only a still, center-cropped frame appears, marked by the
            // GIF label.
            Glide.with(context)
                .asBitmap()
                .load(medium.path)
                .centerCrop()
                .transition(BitmapTransitionOptions.withCrossFade(500))
                .override(dp2px(120f) / 2)
                .into(holder.imgImage)

            holder.tvLabelGIF.beVisible()
            holder.itemView.setOnClickListener {
                it.startAnimation(anim)
                listener?.onItemClicked(medium, position, holder)
            }
        }

        if (medium is Video) {
            Glide.with(context)
                .asBitmap()
                .load(medium.path)
                .centerCrop()
                .transition(BitmapTransitionOptions.withCrossFade(500))
                .override(dp2px(120f) / 2)
                .into(holder.imgImage)

            // The seconds are the total seconds minus the whole minutes. For example, 125000 ms
            // gives 2 minutes and 125 - 120 = 5 seconds, shown as "02:05". From 100 minutes up the
            // minutes take three digits, as in "100:00".
            val duration = String.format(
                "%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(medium.duration),
                TimeUnit.MILLISECONDS.toSeconds(medium.duration) -
                        TimeUnit.MINUTES.toSeconds(
                            TimeUnit.MILLISECONDS.toMinutes(medium.duration)
                        )
            )

            holder.tvDuration.beVisible()
            holder.tvDuration.text = duration

            holder.itemView.setOnClickListener {
                it.startAnimation(anim)
                listener?.onItemClicked(medium, position, holder)
            }
        }
    }

    /**
     * Counts only media items; the library adds the sub-header rows itself.
     */
    override fun getItemSize(): Int {
        return media.size
    }

    fun addOne(holder: MediaHolder) {
        // SparseIntArray returns 0 for a missing key, so the first add gives 1. Counts are keyed
        // by position in media, which collapsing a section above doesn't shift.
        val position = getItemPositionForViewHolder(holder.adapterPosition)
        // For example, an item tapped twice goes from a missing key (0) to 1 and then to 2. The
        // badge is updated in place, without a rebind.
        countIntArray.put(position, countIntArray[position] + 1)
        holder.tvCount.beVisible()
        holder.tvCount.text = countIntArray[position].toString()
    }

    /**
     * Takes an index into media. The rebind lets onBindItemViewHolder show the new count, or hide
     * the badge when it drops from 1 to 0.
     */
    fun removeOne(position: Int) {
        countIntArray.put(position, countIntArray[position] - 1)
        notifyItemChangedAtPosition(position)
    }

    /**
     * Rebinding every row after the clear makes every count read 0, so all badges are hidden.
     */
    fun clearAll() {
        countIntArray.clear()
        notifyDataSetChanged()
    }
}
