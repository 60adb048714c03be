/*
 * Shows the settings screen: on view creation it sets the title, hooks the back, rate and share
 * rows to the host activity, and selects each of four tab rows at the index stored in
 * SettingsPrefs. The fragment then listens to all four rows, and onTabSelected writes the chosen
 * tab position back to the matching preference, so each stored value is a tab index.
 */
package com.qualeren.gifmaker.ui.fragment

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import com.google.android.material.tabs.TabLayout
import com.qualeren.gifmaker.R
import com.qualeren.gifmaker.base.BaseFragment
import com.qualeren.gifmaker.extension.goToApplicationInStore
import com.qualeren.gifmaker.extension.shareMyApplication
import com.qualeren.gifmaker.util.SettingsPrefs

class SettingsFragment : BaseFragment(), TabLayout.OnTabSelectedListener {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initActions()

        requireView().findViewById<TextView>(R.id.tv_title).text = resources.getString(R.string.settings)

        // An index with no tab, such as 5 on a three-tab row, makes getTabAt return null, and the
        // row keeps its default selection.
        requireView().findViewById<TabLayout>(R.id.tbl_view_gallery).getTabAt(SettingsPrefs.viewGallery)?.select()
        requireView().findViewById<TabLayout>(R.id.tbl_gif_quality).getTabAt(SettingsPrefs.gifQuality)?.select()
        requireView().findViewById<TabLayout>(R.id.tbl_video_quality).getTabAt(SettingsPrefs.videoQuality)?.select()
        requireView().findViewById<TabLayout>(R.id.tbl_file_type).getTabAt(SettingsPrefs.fileType)?.select()

        // Listeners are attached only after the stored tabs are selected, so restoring the saved
        // state does not fire onTabSelected and write the same values back.
        with(requireView()) {
            findViewById<TabLayout>(R.id.tbl_view_gallery).addOnTabSelectedListener(this@SettingsFragment)
            findViewById<TabLayout>(R.id.tbl_gif_quality).addOnTabSelectedListener(this@SettingsFragment)
            findViewById<TabLayout>(R.id.tbl_video_quality).addOnTabSelectedListener(this@SettingsFragment)
            findViewById<TabLayout>(R.id.tbl_file_type).addOnTabSelectedListener(this@SettingsFragment)
        }
    }

    private fun initActions() {
        with(requireView()) {
            findViewById<AppCompatImageView>(R.id.img_left).setOnClickListener {
                mainActivity.onBackPressed()
            }
            findViewById<LinearLayout>(R.id.row_rate).setOnClickListener { mainActivity.goToApplicationInStore("com.example.gif.maker") }
            findViewById<LinearLayout>(R.id.row_share).setOnClickListener { mainActivity.shareMyApplication() }
        }
    }

    override fun layout() = R.layout.fragment_settings

    /**
     * Reselecting or leaving a tab changes no setting, so this callback and onTabUnselected do
     * nothing.
     */
    override fun onTabReselected(tab: TabLayout.Tab?) {

    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {

    }

    /**
     * Finds the tab's row by comparing its parent with each of the four TabLayouts; a tab from any
     * other row matches no branch, and nothing is stored. For example, choosing the third tab of
     * the GIF quality row stores 2 in gifQuality.
     */
    override fun onTabSelected(tab: TabLayout.Tab?) {
        tab?.let {
            when {
                tab.parent == requireView().findViewById<TabLayout>(R.id.tbl_view_gallery) -> SettingsPrefs.viewGallery =
                    tab.position
                tab.parent == requireView().findViewById<TabLayout>(R.id.tbl_gif_quality) -> SettingsPrefs.gifQuality =
                    tab.position
                tab.parent == requireView().findViewById<TabLayout>(R.id.tbl_video_quality) -> SettingsPrefs.videoQuality =
                    tab.position
                tab.parent == requireView().findViewById<TabLayout>(R.id.tbl_file_type) -> SettingsPrefs.fileType =
                    tab.position
            }
        }
    }
}
