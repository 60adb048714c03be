/*
 * When the frame stream completes, starts encoding at 1000 / mTimeToNextFrame frames per second,
 * so 100 ms per frame gives 10 fps.
 */
package com.qualeren.gifmaker.ui.fragment

import io.reactivex.functions.Action

internal class SaveVideoComplete(private val owner: SaveVideoTask) : Action {
  override fun run() {
      owner.fragment.encodeVideo(1000f / owner.fragment.mTimeToNextFrame, owner.exportWidth, owner.exportHeight, owner.quality)
  }
}
