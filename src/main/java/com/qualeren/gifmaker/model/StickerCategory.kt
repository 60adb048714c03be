package com.qualeren.gifmaker.model

/**
 * stickers holds one Uri string per sticker.
 */
data class StickerCategory(val name:String, val stickers:MutableList<String>)
