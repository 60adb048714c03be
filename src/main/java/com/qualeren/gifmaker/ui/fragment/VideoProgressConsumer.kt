/*
 * Shows progress while video frames are saved, using the mProgress count shared with the frame
 * mapper.
 */
package com.qualeren.gifmaker.ui.fragment

import io.reactivex.functions.Consumer
import kotlin.math.roundToInt

internal class VideoProgressConsumer(private val outer: PhotoToGifSaveVideoTask) : Consumer<Unit> {
    override fun accept(t: Unit?) {
        // Frame extraction covers the first half of the progress
        val percent: Int = ((outer.fragment.mProgress / outer.fragment.mBitmaps.size.toDouble()) * 50.0).roundToInt()
        outer.fragment.mLoadingDialog.updateMessage("$percent% Processing")
    }
}
