/*
 * Supplies the four main tabs to a ViewPager, creating a new fragment for each page the pager asks
 * for.
 */
package com.qualeren.gifmaker.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.qualeren.gifmaker.ui.fragment.EditorFragment
import com.qualeren.gifmaker.ui.fragment.LibraryFragment
import com.qualeren.gifmaker.ui.fragment.MyGifFragment
import com.qualeren.gifmaker.ui.fragment.SettingsFragment

class MainFragmentPagerAdapter(
    fm: FragmentManager
) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getItem(position: Int): Fragment {
        return when (position) {
            // Positions 0 to 3 map to the tabs. Any other index falls back to the editor.
            0 -> EditorFragment()
            1 -> MyGifFragment()
            2 -> LibraryFragment()
            3 -> SettingsFragment()
            else -> EditorFragment()
        }
    }

    override fun getCount(): Int {
        // This count must stay in step with the branches of getItem.
        return 4
    }

}
