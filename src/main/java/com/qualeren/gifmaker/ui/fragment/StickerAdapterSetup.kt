/*
 * Builds the sticker pager adapter from the sticker categories, with StickerSelected as its pick
 * callback, then posts StickerPagerSetup to the UI thread to attach it.
 */
package com.qualeren.gifmaker.ui.fragment

import com.qualeren.gifmaker.adapter.StickerPagerAdapter
import com.qualeren.gifmaker.util.StickerProvider

class StickerAdapterSetup(val fragment: GifEditorFragment) : () -> Unit {
    override fun invoke() {
        val categoriesSticker = StickerProvider.getCategoriesSticker()
        val stickerResAdapter = StickerPagerAdapter(fragment.mainActivity, categoriesSticker, StickerSelected(this))
        fragment.runOnUiThread(StickerPagerSetup(fragment, stickerResAdapter))
    }
}
