/*
 * Builds the sticker picker when invoked, with one pager adapter over the sticker categories.
 * Picking a sticker loads its bitmap on a background thread. On the UI thread the bitmap becomes a
 * sticker view, mAnimSubSticker resumes and the sticker tool is unselected. The pager and its tab
 * layout are also wired on the UI thread.
 */
package com.qualeren.gifmaker.ui.fragment

import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.qualeren.gifmaker.R
import com.qualeren.gifmaker.adapter.StickerPagerAdapter
import com.qualeren.gifmaker.extension.loadBitmapUsingGlide
import com.qualeren.gifmaker.ui.view.ToolsView
import com.qualeren.gifmaker.util.StickerProvider

internal class StickerSetup(
    private val fragment: PhotoToGifFragment
): () -> Unit {
    override fun invoke() {
        val pagerAdapter = StickerPagerAdapter(
            fragment.mainActivity,
            StickerProvider.getCategoriesSticker()
        ) {
            fragment.ensureBackgroundThread {
                val bitmap = fragment.loadBitmapUsingGlide(it)
                // A null bitmap is dropped without any message, so no sticker is added and the
                // sticker tool stays selected.
                if (bitmap != null) {
                    fragment.runOnUiThread {
                        fragment.addStickerView(bitmap)
                        fragment.mAnimSubSticker.resume()
                        fragment.requireView().findViewById<ToolsView>(R.id.tools_view).unselectTool(ToolsView.STICKER)
                    }
                }
            }
        }

        fragment.runOnUiThread {
            fragment.requireView().findViewById<ViewPager>(R.id.vpg_sticker).apply {
                adapter = pagerAdapter
            }

            // The tabs are bound after the adapter is set, so they follow the pager's categories.
            fragment.requireView().findViewById<TabLayout>(R.id.tl_sticker_group).setupWithViewPager(
                fragment.requireView().findViewById(R.id.vpg_sticker)
            )
        }
    }
}
