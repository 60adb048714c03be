/*
 * Loads the chosen sticker through Glide on the current thread, then posts AddStickerOnUiThread
 * with the bitmap; a null result adds nothing.
 */
package com.qualeren.gifmaker.ui.fragment

import com.qualeren.gifmaker.extension.loadBitmapUsingGlide

class LoadStickerBitmap(val selected: StickerSelected, private val sticker: String) : () -> Unit {
    override fun invoke() {
        selected.setup.fragment.run {
            loadBitmapUsingGlide(sticker)?.let {
                runOnUiThread(AddStickerOnUiThread(it, this@LoadStickerBitmap))
            }
        }
    }
}
