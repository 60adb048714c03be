/*
 * Shows each entry of a GPUImageFilterTools.FilterList as a clickable cell with its name and a
 * preview image loaded by Glide from the app's assets. The adapter reads three parallel lists from
 * that one object: the count comes from filters, the label from names, and the click payload from
 * filters and adjusts at the same index. A tap builds a new GPUImageFilter for that type and hands
 * it to the listener together with its adjust value.
 */
package com.qualeren.gifmaker.adapter

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.qualeren.gifmaker.R
import com.qualeren.gifmaker.util.GPUImageFilterTools

import java.util.Locale

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter

class FilterAdapter(
    private val context: Context,
    private val filters: GPUImageFilterTools.FilterList,
    private val listener: (GPUImageFilter, Int) -> Unit
) : RecyclerView.Adapter<FilterAdapter.FilterHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterHolder {
        return FilterHolder(LayoutInflater.from(context).inflate(R.layout.item_filter, parent, false))
    }

    override fun getItemCount(): Int {
        // The count follows filters, while binding reads names and clicks read adjusts, so all
        // three lists must be at least this long.
        return filters.filters.size
    }

    override fun onBindViewHolder(holder: FilterHolder, position: Int) {
        holder.bind(filters.names[position])
    }

    inner class FilterHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val imgFilter: AppCompatImageView = itemView.findViewById(R.id.img_filter)
        private val tvFilterName: TextView = itemView.findViewById(R.id.tv_filter_name)

        init {
            // The index is read when the tap happens, and a new filter instance is created on
            // every tap.
            itemView.setOnClickListener {
                listener.invoke(
                    GPUImageFilterTools.createFilterForType(context, filters.filters[adapterPosition]),
                    filters.adjusts[adapterPosition]
                )
            }
        }

        fun bind(name: String) {
            fun getAssetPath(name: String) = "file:///android_asset/filter/$name.jpg"
            tvFilterName.text = name
            // "None" has no image of its own, so it shows the balance preview.
            if (name == "None") {
                Glide.with(context)
                    .load(Uri.parse(getAssetPath("balance")))
                    .into(imgFilter)
            } else {
                Glide.with(context)
                    .load(Uri.parse(getAssetPath(name.lowercase(Locale.getDefault()))))
                    .into(imgFilter)
            }
        }
    }
}
