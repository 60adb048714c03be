/*
 * Runs on the UI thread once a sticker bitmap has loaded: it adds the bitmap as a sticker view,
 * resumes the sticker animation and unselects the sticker tool.
 */
package com.qualeren.gifmaker.ui.fragment

import android.graphics.Bitmap

import com.qualeren.gifmaker.R
import com.qualeren.gifmaker.ui.view.ToolsView

class AddStickerOnUiThread(
    private val bitmap: Bitmap,
    private val loader: LoadStickerBitmap
) : () -> Unit {
    override fun invoke() {
        with(loader.selected.setup.fragment) {
            addStickerView(bitmap)
            mAnimSubSticker.resume()
            requireView().findViewById<ToolsView>(R.id.tools_view).unselectTool(ToolsView.STICKER)
        }
    }
}
