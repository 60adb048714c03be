/*
 * After all frames are saved, starts video encoding. A 100 ms frame delay gives 1000/100 = 10 fps.
 */
package com.qualeren.gifmaker.ui.fragment

import io.reactivex.functions.Action

internal class VideoCompleteAction(private val outer: PhotoToGifSaveVideoTask) : Action {
    override fun run() {
        outer.fragment.encodeVideo(1000.0f / outer.fragment.mTimeToNextFrame, outer.exportWidth, outer.exportHeight, outer.quality)
    }
}
