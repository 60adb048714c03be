/*
 * Turns one source bitmap into one encoded GIF frame for PhotoToGifSaveGifTask's export. The frame
 * is filtered through the fragment's GPUImageView when a filter is set, scaled to the task's
 * export size, given stickers when any exist, and then written to the shared encoder, whose
 * Boolean answer becomes the mapper's result.
 */
package com.qualeren.gifmaker.ui.fragment

import android.graphics.Bitmap
import com.qualeren.gifmaker.R
import com.waynejo.androidndkgif.GifEncoder
import io.reactivex.functions.Function
import jp.co.cyberagent.android.gpuimage.GPUImageView

internal class GifFrameMapper(private val outer: PhotoToGifSaveGifTask, private val encoder: GifEncoder) : Function<Bitmap, Boolean> {
    override fun apply(bitmap: Bitmap): Boolean {
        return if (outer.fragment.mStickerViews.size > 0) {
            var temp = bitmap
            // When no filter is set, the raw bitmap goes straight on to resizing.
            if (outer.fragment.view!!.findViewById<GPUImageView>(R.id.gpu_image_view).filter != null) {
                temp = outer.fragment.view!!.findViewById<GPUImageView>(R.id.gpu_image_view).gpuImage.getBitmapWithFilterApplied(temp)
            }
            temp = outer.fragment.resizeBitmap(temp, outer.exportWidth, outer.exportHeight)
            // Stickers are drawn after resizing, so they are placed on a canvas of exactly
            // exportWidth by exportHeight.
            temp = outer.fragment.drawSticker(temp, outer.exportWidth, outer.exportHeight)
            // Each frame gets the fragment's mTimeToNextFrame as its delay, truncated to Int.
            encoder.encodeFrame(temp, outer.fragment.mTimeToNextFrame.toInt())
        } else {
            var temp = bitmap
            if (outer.fragment.view!!.findViewById<GPUImageView>(R.id.gpu_image_view).filter != null) {
                temp = outer.fragment.view!!.findViewById<GPUImageView>(R.id.gpu_image_view).gpuImage.getBitmapWithFilterApplied(temp)
            }
            temp = outer.fragment.resizeBitmap(temp, outer.exportWidth, outer.exportHeight)
            encoder.encodeFrame(temp, outer.fragment.mTimeToNextFrame.toInt())
        }
    }
}
