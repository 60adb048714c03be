/*
 * Declares a single teardown hook for a video trimmer view.
 */
package com.qualeren.gifmaker.ui.view.videotrimmer

interface IVideoTrimmerView {
    fun onDestroy()
}
