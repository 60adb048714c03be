package com.qualeren.gifmaker.ui.fragment

import io.reactivex.functions.Consumer
import kotlin.math.roundToInt

internal class VideoToGifProgressConsumer(
    private val owner: SaveGifAction
) : Consumer<Boolean> {
    override fun accept(encoded: Boolean) {
        // Frames where the encoder returned false do not advance progress.
        if (encoded) {
            owner.fragment.mProgress = owner.fragment.mProgress + 1
            // Example: 3 of 40 frames gives 7.5, which rounds to 8%.
            val percent = (owner.fragment.mProgress.toDouble() / owner.fragment.mBitmaps.size.toDouble() * 100).roundToInt()
            owner.fragment.mLoadingDialog.updateMessage("$percent% Processing")
        }
    }
}
