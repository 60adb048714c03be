/*
 * Builds a sticker pager adapter from the sticker categories, with StickerSelectedHandler handling
 * taps, then posts BindStickerAdapterAction so the adapter is attached on the UI thread.
 */
package com.qualeren.gifmaker.ui.fragment

import com.qualeren.gifmaker.adapter.StickerPagerAdapter
import com.qualeren.gifmaker.util.StickerProvider

internal class LoadStickersAction(
    val fragment: VideoToGifFragment
) : () -> Unit {
    override fun invoke() {
        val categories = StickerProvider.getCategoriesSticker()
        val adapter = StickerPagerAdapter(
            fragment.activity!!,
            categories,
            StickerSelectedHandler(this)
        )
        fragment.runOnUiThread(BindStickerAdapterAction(fragment, adapter))
    }
}
