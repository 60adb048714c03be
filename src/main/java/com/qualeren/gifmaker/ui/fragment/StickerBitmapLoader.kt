/*
 * Loads the chosen sticker's bitmap through Glide and, if one comes back, posts AddStickerAction
 * to the UI thread; a null result adds nothing.
 */
package com.qualeren.gifmaker.ui.fragment

import com.qualeren.gifmaker.extension.loadBitmapUsingGlide

internal class StickerBitmapLoader(
    private val owner: StickerSelectedHandler,
    private val sticker: String
) : () -> Unit {
    override fun invoke() {
        owner.owner.fragment.loadBitmapUsingGlide(sticker)?.let { bitmap ->
            owner.owner.fragment.runOnUiThread(AddStickerAction(bitmap, owner.owner.fragment))
        }
    }
}
