/*
 * Passes a picked sticker to the fragment's ensureBackgroundThread as a LoadStickerBitmap task.
 */
package com.qualeren.gifmaker.ui.fragment

class StickerSelected(val setup: StickerAdapterSetup) : (String) -> Unit {
    override fun invoke(sticker: String) {
        setup.fragment.ensureBackgroundThread(LoadStickerBitmap(this, sticker))
    }
}
