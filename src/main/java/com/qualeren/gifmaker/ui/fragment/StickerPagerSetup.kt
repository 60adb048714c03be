/*
 * Attaches the given sticker pager adapter to the ViewPager and ties the tab layout to that pager.
 */
package com.qualeren.gifmaker.ui.fragment

import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.qualeren.gifmaker.R
import com.qualeren.gifmaker.adapter.StickerPagerAdapter

class StickerPagerSetup(private val fragment: GifEditorFragment, private val stickerPagerAdapter: StickerPagerAdapter) : () -> Unit {
    override fun invoke() {
        fragment.requireView().findViewById<ViewPager>(R.id.vpg_sticker).apply {
            adapter = stickerPagerAdapter
            // Tabs are linked after the adapter is set, so the tab layout can read the pager's
            // pages.
            fragment.requireView().findViewById<TabLayout>(R.id.tl_sticker_group)
                .setupWithViewPager(this)
        }
    }
}
