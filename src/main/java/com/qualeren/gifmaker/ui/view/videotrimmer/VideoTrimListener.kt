/*
 * Callback contract: leave the trimmer, or continue with a chosen start and end.
 */
package com.qualeren.gifmaker.ui.view.videotrimmer

interface VideoTrimListener {
    fun onBack()
    fun onNext(fromDuration: Long, toDuration: Long)
}
