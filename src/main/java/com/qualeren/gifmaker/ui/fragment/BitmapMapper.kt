/*
 * Processes each frame bitmap from an Rx stream into a saved temporary frame. It raises the
 * fragment's shared progress counter, applies the on-screen GPU filter if one is set, and scales
 * the frame to the export size. When stickers exist it draws them on top, then saves the frame
 * under the counter value.
 */
package com.qualeren.gifmaker.ui.fragment

import android.graphics.Bitmap
import com.qualeren.gifmaker.R
import com.qualeren.gifmaker.extension.saveTempBitmap
import io.reactivex.functions.Function
import jp.co.cyberagent.android.gpuimage.GPUImageView

internal class BitmapMapper(private val owner: SaveVideoTask) : Function<Bitmap, Unit> {
  override fun apply(bitmap: Bitmap) {
      with(owner.fragment) {
        // The counter is raised before saving, so it serves as this frame's file index and the
        // count SaveVideoProgress reads.
        mProgress++
        var resultBitmap = bitmap

        if (mStickerViews.size > 0) {
          if (requireView().findViewById<GPUImageView>(R.id.gpu_image_view).filter != null) {
            resultBitmap =
                requireView().findViewById<GPUImageView>(R.id.gpu_image_view).gpuImage
                    .getBitmapWithFilterApplied(resultBitmap)
          }

          resultBitmap = owner.fragment.resizeBitmap(
              resultBitmap, owner.exportWidth, owner.exportHeight)
          // Stickers are drawn after resizing, so they are placed on the export-sized frame.
          resultBitmap = drawSticker(resultBitmap, owner.exportWidth, owner.exportHeight)

          saveTempBitmap(resultBitmap, mProgress)
        } else {
          if (requireView().findViewById<GPUImageView>(R.id.gpu_image_view).filter != null) {
            resultBitmap =
                requireView().findViewById<GPUImageView>(R.id.gpu_image_view).gpuImage
                    .getBitmapWithFilterApplied(resultBitmap)
          }

          resultBitmap = owner.fragment.resizeBitmap(
              resultBitmap, owner.exportWidth, owner.exportHeight)
          saveTempBitmap(resultBitmap, mProgress)
        }
      }
  }
}
