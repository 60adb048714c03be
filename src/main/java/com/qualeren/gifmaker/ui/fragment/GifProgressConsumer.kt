/*
 * Updates the loading dialog as GIF frames are encoded, counting only frames the encoder reported
 * as written.
 */
package com.qualeren.gifmaker.ui.fragment

import io.reactivex.functions.Consumer
import kotlin.math.roundToInt

internal class GifProgressConsumer(private val outer: PhotoToGifSaveGifTask) : Consumer<Boolean> {
    override fun accept(encoded: Boolean) {
        if (encoded) {
            outer.fragment.mProgress += 1
            // For example, 3 of 8 frames gives 37.5, which rounds to 38%.
            val percent: Int = ((outer.fragment.mProgress / outer.fragment.mBitmaps.size.toDouble()) * 100).roundToInt()
            outer.fragment.mLoadingDialog.updateMessage("$percent% Processing")
        }
    }
}
