/*
 * Counts encoded frames and shows the share done as a percentage in the loading dialog.
 */
package com.qualeren.gifmaker.ui.fragment

import io.reactivex.functions.Consumer

import kotlin.math.roundToInt

class ProgressConsumer(private val task: SaveGifTask) : Consumer<Boolean> {
    override fun accept(encoded: Boolean) {
        // Frames whose encode returned false are not counted.
        if (encoded) {
            task.fragment.run {
                mProgress++
                val progress = mProgress / mBitmaps.size.toDouble()
                // For example, 3 of 8 frames gives 0.375, shown as 38%.
                val percent = (progress * 100.0).roundToInt()
                mLoadingDialog.updateMessage("$percent% Processing")
            }
        }
    }
}
