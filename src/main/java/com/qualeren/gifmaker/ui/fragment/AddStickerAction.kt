/*
 * Bundles a bitmap with its VideoToGifFragment as a no-argument function, so adding the sticker
 * can be handed off and run later.
 */
package com.qualeren.gifmaker.ui.fragment

import android.graphics.Bitmap
import com.qualeren.gifmaker.R
import com.qualeren.gifmaker.ui.view.ToolsView

class AddStickerAction(
    private val bitmap: Bitmap,
    private val fragment: VideoToGifFragment
) : () -> Unit
{
    // Adds the sticker first, then resumes mAnimSubSticker and unselects tool 3.
    override fun invoke()
    {
        fragment.addStickerView(bitmap)
        fragment.mAnimSubSticker.resume()
        // requireView throws if this runs after the fragment's view is destroyed.
        fragment.requireView().findViewById<ToolsView>(R.id.tools_view).unselectTool(ToolsView.STICKER)
    }

}
