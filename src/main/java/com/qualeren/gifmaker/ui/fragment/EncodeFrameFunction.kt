/*
 * Turns each captured frame into one encoded GIF frame. It applies the filter currently set on the
 * preview view, if there is one, and fits the result to the export size. It draws stickers on top
 * when any exist, then passes the frame to the shared encoder with the fragment's frame delay.
 * SaveGifAction creates this function and maps its frame stream through it.
 */
package com.qualeren.gifmaker.ui.fragment

import android.graphics.Bitmap
import com.qualeren.gifmaker.R
import com.waynejo.androidndkgif.GifEncoder
import io.reactivex.functions.Function
import jp.co.cyberagent.android.gpuimage.GPUImageView

internal class EncodeFrameFunction(
    private val owner: SaveGifAction,
    private val encoder: GifEncoder
) : Function<Bitmap, Boolean> {
    /**
     * Called once per frame on an io thread; a true result is counted by VideoToGifProgressConsumer.
     */
    override fun apply(bitmap: Bitmap): Boolean {
        // With stickers, the filtered frame is resized first and the stickers are drawn onto it at
        // export width and height.
        return if (owner.fragment.mStickerViews.size > 0) {
            val gpuImageView = owner.fragment.view!!.findViewById<GPUImageView>(R.id.gpu_image_view)
            val image = if (gpuImageView.filter != null) {
                gpuImageView.gpuImage.getBitmapWithFilterApplied(bitmap)
            } else {
                bitmap
            }
            val bmLatest = owner.fragment.resizeBitmap(image, owner.exportWidth, owner.exportHeight)
            val bmFinal = owner.fragment.drawSticker(bmLatest, owner.exportWidth, owner.exportHeight)
            // The encoder's Boolean result is returned as this frame's result.
            encoder.encodeFrame(bmFinal, owner.fragment.mTimeToNextFrame.toInt())
        } else {
            val gpuImageView = owner.fragment.view!!.findViewById<GPUImageView>(R.id.gpu_image_view)
            val image = if (gpuImageView.filter != null) {
                gpuImageView.gpuImage.getBitmapWithFilterApplied(bitmap)
            } else {
                bitmap
            }
            // Without stickers, the frame is first scaled to the export size with filtering off,
            // then passed through resizeBitmap at that same size.
            val resizeBM = Bitmap.createScaledBitmap(image, owner.exportWidth, owner.exportHeight, false)
            val bm = owner.fragment.resizeBitmap(resizeBM, owner.exportWidth, owner.exportHeight)
            encoder.encodeFrame(bm, owner.fragment.mTimeToNextFrame.toInt())
        }
    }
}
