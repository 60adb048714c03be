/*
 * Builds ViewPager pages on demand. instantiateItem creates a StickerRecyclerView for the category
 * at that position and adds it to the container. It returns the view itself as the page key, so
 * isViewFromObject compares by identity and destroyItem removes that same view.
 */
package com.qualeren.gifmaker.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup

import androidx.viewpager.widget.PagerAdapter

import com.qualeren.gifmaker.model.StickerCategory
import com.qualeren.gifmaker.ui.view.StickerRecyclerView

/**
 * One StickerRecyclerView page per category, titled with the category name for the TabLayout.
 */
class StickerPagerAdapter(
    private val context: Context,
    private val categories: List<StickerCategory>,
    private val listener: (String) -> Unit
) : PagerAdapter() {

    override fun getCount(): Int = categories.size

    override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Every page sends its picks to the one listener given to the adapter.
        val page = StickerRecyclerView(context).init(categories[position], listener)
        container.addView(page)
        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    override fun getPageTitle(position: Int): CharSequence = categories[position].name
}
