package com.qualeren.gifmaker.ui.fragment

import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.qualeren.gifmaker.R
import com.qualeren.gifmaker.adapter.StickerPagerAdapter

class BindStickerAdapterAction(
    private val fragment: VideoToGifFragment,
    private val stickerPagerAdapter: StickerPagerAdapter
) : () -> Unit
{
    override fun invoke()
    {
        // The adapter must be set before setupWithViewPager, since TabLayout builds its tabs from
        // the pager's adapter.
        fragment.requireView().findViewById<ViewPager>(R.id.vpg_sticker).run {
            adapter = stickerPagerAdapter
            fragment.requireView().findViewById<TabLayout>(R.id.tl_sticker_group).setupWithViewPager(this)
        }
    }
}
