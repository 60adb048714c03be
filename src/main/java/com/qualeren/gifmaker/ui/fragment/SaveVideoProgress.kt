/*
 * For each processed frame, shows progress scaled to at most 50 percent, so 5 of 10 frames shows
 * 25%.
 */
package com.qualeren.gifmaker.ui.fragment

import io.reactivex.functions.Consumer
import kotlin.math.roundToInt

internal class SaveVideoProgress(private val owner: SaveVideoTask) : Consumer<Unit> {
  override fun accept(t: Unit) {
      with(owner.fragment) {
        val percentage = (mProgress/mBitmaps.size.toDouble() * 50.0).roundToInt()
        mLoadingDialog.updateMessage("${percentage}% Processing")
      }
  }
}
