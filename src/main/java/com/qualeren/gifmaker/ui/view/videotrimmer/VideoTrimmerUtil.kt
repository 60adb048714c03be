package com.qualeren.gifmaker.ui.view.videotrimmer

import android.content.res.Resources
import android.graphics.Bitmap
import android.net.Uri

import com.qualeren.gifmaker.extension.dp2px
import com.qualeren.gifmaker.ui.view.videotrimmer.thread.SingleCallback

import wseemann.media.FFmpegMediaMetadataRetriever

object VideoTrimmerUtil {

    // Margin on each side of the thumbnail strip; video_trimmer_view uses the same 35dp.
    private val RECYCLER_VIEW_PADDING = dp2px(35f)
    // Thumbnails across the strip; VideoTrimmerAdapter gives each a tenth of the strip.
    const val MAX_COUNT_RANGE = 10
    val VIDEO_FRAMES_WIDTH = Resources.getSystem().displayMetrics.widthPixels - RECYCLER_VIEW_PADDING * 2
    val THUMB_WIDTH = VIDEO_FRAMES_WIDTH / MAX_COUNT_RANGE
    val THUMB_HEIGHT = dp2px(50f)

    /**
     * Takes totalThumbsCount frames spread evenly from startPosition to endPosition (ms) on a new
     * thread and hands each to callback on that thread, with the spacing in ms as the value.
     * Frames the retriever can't give are skipped.
     */
    fun shootVideoThumbInBackground(
        videoUri: Uri,
        totalThumbsCount: Int,
        startPosition: Long,
        endPosition: Long,
        callback: SingleCallback<Bitmap, Int>
    ) {
        Thread {
            val retriever = FFmpegMediaMetadataRetriever()
            try {
                // A plain path or file:// Uri goes in as the file path, anything else as the Uri string.
                val source = if (videoUri.scheme == null || videoUri.scheme == "file") videoUri.path else videoUri.toString()
                retriever.setDataSource(source)
                val interval = (endPosition - startPosition) / totalThumbsCount
                for (i in 0 until totalThumbsCount) {
                    val timeMs = startPosition + interval * i
                    val bitmap = retriever.getScaledFrameAtTime(
                        timeMs * 1000,
                        FFmpegMediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                        THUMB_WIDTH,
                        THUMB_HEIGHT
                    )
                    if (bitmap != null) callback.onSingleCallback(bitmap, interval.toInt())
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                retriever.release()
            }
        }.start()
    }
}
