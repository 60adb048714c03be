/*
 * Turns one source frame into one encoded GIF frame and serves as the map step of SaveGifTask's
 * stream. It applies the preview's current GPUImage filter if one is set and fits the frame to the
 * export size. When the fragment holds stickers, it draws them on before encoding with the
 * fragment's frame delay. The Boolean from encodeFrame flows on to ProgressConsumer.
 */
package com.qualeren.gifmaker.ui.fragment

import android.graphics.Bitmap

import com.waynejo.androidndkgif.GifEncoder

import io.reactivex.functions.Function

import jp.co.cyberagent.android.gpuimage.GPUImageView

import com.qualeren.gifmaker.R

class FrameEncoder(private val task: SaveGifTask, private val encoder: GifEncoder) :
    Function<Bitmap, Boolean> {
    override fun apply(bitmap: Bitmap): Boolean {
        // With stickers, the filtered frame is resized and stickers are drawn at export size;
        // without them, it is scaled to export size first and then resized.
        return if (task.fragment.mStickerViews.size > 0) {
            val gpuImageView = task.fragment.requireView().findViewById<GPUImageView>(R.id.gpu_image_view)
            val newBitmap: Bitmap =
                if (gpuImageView.filter != null) {
                    task.fragment.requireView().findViewById<GPUImageView>(R.id.gpu_image_view).gpuImage.getBitmapWithFilterApplied(bitmap)
                } else {
                    bitmap
                }

            val resizedBitmap = task.fragment.resizeBitmap(newBitmap, task.exportWidth, task.exportHeight)

            val frameWithStickers = task.fragment.drawSticker(resizedBitmap, task.exportWidth, task.exportHeight)
            // The frame delay is truncated to Int by toInt before encoding.
            encoder.encodeFrame(frameWithStickers, task.fragment.mTimeToNextFrame.toInt())
        } else {
            val gpuImageView = task.fragment.requireView().findViewById<GPUImageView>(R.id.gpu_image_view)
            val newBitmap = if (gpuImageView.filter != null) {
                task.fragment.requireView().findViewById<GPUImageView>(R.id.gpu_image_view).gpuImage.getBitmapWithFilterApplied(bitmap)
            } else {
                bitmap
            }
            val scaledBitmap =
                Bitmap.createScaledBitmap(newBitmap, task.exportWidth, task.exportHeight, false)
            val resizedBitmap =
                task.fragment.resizeBitmap(scaledBitmap, task.exportWidth, task.exportHeight)

            encoder.encodeFrame(resizedBitmap, task.fragment.mTimeToNextFrame.toInt())
        }
    }
}
