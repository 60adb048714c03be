/*
 * Prepares one source bitmap as a numbered temporary image for PhotoToGifSaveVideoTask's video
 * export. Each frame is filtered through the fragment's GPUImageView when a filter is set, scaled
 * to the export size, given stickers if any exist, and saved under the fragment's mProgress count,
 * which VideoProgressConsumer also reads.
 */
package com.qualeren.gifmaker.ui.fragment

import android.graphics.Bitmap
import com.qualeren.gifmaker.R
import com.qualeren.gifmaker.extension.saveTempBitmap
import io.reactivex.functions.Function
import jp.co.cyberagent.android.gpuimage.GPUImageView

internal class VideoFrameMapper(private val outer: PhotoToGifSaveVideoTask) : Function<Bitmap, Unit> {
    override fun apply(bitmap: Bitmap) {
        // Incrementing first numbers the saved frames from 1, in emission order.
        outer.fragment.mProgress += 1
        if (outer.fragment.mStickerViews.size > 0) {
            var temp = bitmap
            if (outer.fragment.view!!.findViewById<GPUImageView>(R.id.gpu_image_view).filter != null) {
                temp = outer.fragment.view!!.findViewById<GPUImageView>(R.id.gpu_image_view).gpuImage.getBitmapWithFilterApplied(temp)
            }
            temp = outer.fragment.resizeBitmap(temp, outer.exportWidth, outer.exportHeight)
            // Stickers go on after resizing, so they match the export dimensions.
            temp = outer.fragment.drawSticker(temp, outer.exportWidth, outer.exportHeight)
            saveTempBitmap(temp, outer.fragment.mProgress)
        } else {
            var temp = bitmap
            if (outer.fragment.view!!.findViewById<GPUImageView>(R.id.gpu_image_view).filter != null) {
                temp = outer.fragment.view!!.findViewById<GPUImageView>(R.id.gpu_image_view).gpuImage.getBitmapWithFilterApplied(temp)
            }
            temp = outer.fragment.resizeBitmap(temp, outer.exportWidth, outer.exportHeight)
            saveTempBitmap(temp, outer.fragment.mProgress)
        }
    }
}
