/*
 * Checks the bottom bar and back handling of the main screen. Each navigation button moves the
 * pager to its page, and back from any other page returns to the editor at page 0 without
 * finishing. On page 0 a first back only shows the exit toast, and a second one finishes the
 * activity.
 */
package com.qualeren.gifmaker.ui

import android.view.View
import androidx.viewpager.widget.ViewPager
import com.qualeren.gifmaker.R
import com.qualeren.gifmaker.TestHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun bottomBarOpensPagesAndBackReturnsToEditorThenLeavesOnSecondPress() {
        val activity = TestHost.start().get()
        val pager = activity.findViewById<ViewPager>(R.id.vpg_main)
        assertEquals(0, pager.currentItem)
        // The ad stand-in never fills, so the ad places stay hidden.
        assertNotEquals(View.VISIBLE, activity.findViewById<View>(R.id.banner).visibility)

        // Pages 1 to 3 follow the bottom bar order; page 0 is the editor.
        for ((nav, page) in listOf(R.id.nav_my_gif to 1, R.id.nav_library to 2, R.id.nav_settings to 3)) {
            activity.findViewById<View>(nav).performClick()
            TestHost.idle()
            assertEquals(page, pager.currentItem)
        }
        activity.onBackPressed()
        assertEquals(0, pager.currentItem)
        assertFalse(activity.isFinishing)

        // The two presses come back to back with no clock advance, so the second one follows the
        // toast at once and finishes.
        activity.onBackPressed()
        assertEquals(activity.getString(R.string.back_to_exit), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
