/*
 * Builds the sticker catalogue: one Emoji category listing asset URIs for e1.png through e39.png
 * in the sticker asset folder, rebuilt on each call.
 */
package com.qualeren.gifmaker.util

import com.qualeren.gifmaker.model.StickerCategory

object StickerProvider {
    fun getCategoriesSticker(): List<StickerCategory> {
        val categories = ArrayList<StickerCategory>()

        val emojiStickers = ArrayList<String>()
        for (i in 1..39) {
            emojiStickers.add(getStickerUriString("e$i"))
        }
        categories.add(StickerCategory("Emoji", emojiStickers))


        return categories
    }

    private fun getStickerUriString(name: String): String {
        return "file:///android_asset/sticker/$name.png"
    }
}
