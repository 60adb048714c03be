/*
 * Handles a sticker tap by running StickerBitmapLoader through the fragment's
 * ensureBackgroundThread.
 */
package com.qualeren.gifmaker.ui.fragment

internal class StickerSelectedHandler(
    val owner: LoadStickersAction
) : (String) -> Unit {
    override fun invoke(sticker: String) {
        owner.fragment.ensureBackgroundThread(StickerBitmapLoader(this, sticker))
    }
}
