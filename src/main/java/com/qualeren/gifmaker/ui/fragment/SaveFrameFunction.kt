/*
 * Writes each captured frame to a numbered temporary bitmap for video export. It applies the
 * preview's current filter if one is set and resizes the frame to the export size. It draws
 * stickers on top when any exist. SaveVideoAction supplies the fragment and the export size.
 */
package com.qualeren.gifmaker.ui.fragment

import android.graphics.Bitmap
import com.qualeren.gifmaker.R
import com.qualeren.gifmaker.extension.saveTempBitmap
import io.reactivex.functions.Function
import jp.co.cyberagent.android.gpuimage.GPUImageView

internal class SaveFrameFunction(
    private val owner: SaveVideoAction
) : Function<Bitmap, Unit> {
    override fun apply(bitmap: Bitmap) {
        // The counter is raised before saving and then used as the file index. If it starts at 0,
        // the first frame is saved as 1 and the second as 2, so the frame order is kept.
        owner.fragment.mProgress = owner.fragment.mProgress + 1
        // With stickers, they are drawn over the resized frame at export size, as in the GIF path.
        if (owner.fragment.mStickerViews.size > 0) {
            val gpuImageView = owner.fragment.view!!.findViewById<GPUImageView>(R.id.gpu_image_view)
            val image = if (gpuImageView.filter != null) {
                gpuImageView.gpuImage.getBitmapWithFilterApplied(bitmap)
            } else {
                bitmap
            }
            val bmLatest = owner.fragment.resizeBitmap(image, owner.exportWidth, owner.exportHeight)
            saveTempBitmap(owner.fragment.drawSticker(bmLatest, owner.exportWidth, owner.exportHeight), owner.fragment.mProgress)
        } else {
            // Without stickers only resizeBitmap is used, whereas the GIF path first scales with
            // createScaledBitmap.
            val gpuImageView = owner.fragment.view!!.findViewById<GPUImageView>(R.id.gpu_image_view)
            val image = if (gpuImageView.filter != null) {
                gpuImageView.gpuImage.getBitmapWithFilterApplied(bitmap)
            } else {
                bitmap
            }
            saveTempBitmap(owner.fragment.resizeBitmap(image, owner.exportWidth, owner.exportHeight), owner.fragment.mProgress)
        }
    }
}
