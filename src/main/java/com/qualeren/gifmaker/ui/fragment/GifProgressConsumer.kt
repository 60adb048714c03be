package com.qualeren.gifmaker.ui.fragment

import io.reactivex.functions.Consumer
import kotlin.math.roundToInt

internal class GifProgressConsumer(private val outer: PhotoToGifSaveGifTask) : Consumer<Boolean> {
    override fun accept(boolean: Boolean) {
        // Frames the encoder reports as failed don't advance progress.
        if (boolean) {
            outer.fragment.mProgress += 1
            // For example, 3 of 12 frames gives 25%.
            val number: Int = ((outer.fragment.mProgress / outer.fragment.mBitmaps.size.toDouble()) * 100).roundToInt()
            outer.fragment.mLoadingDialog.updateMessage("$number% Processing")
        }
    }
}
