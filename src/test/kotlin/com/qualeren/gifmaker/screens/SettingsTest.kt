/*
 * A Robolectric test of the Settings page. It checks each tab row's default, then picks new tabs
 * and checks the values stored in SettingsPrefs. The gallery-order choice flips which GIF
 * MediaFetcher returns first, and the choices survive an activity recreate. The Rate and Share
 * rows start store intents.
 */
package com.qualeren.gifmaker.screens

import android.content.Intent
import com.google.android.material.tabs.TabLayout
import com.qualeren.gifmaker.R
import com.qualeren.gifmaker.TestHost
import com.qualeren.gifmaker.screens.Screens.chosen
import com.qualeren.gifmaker.screens.Screens.nextStarted
import com.qualeren.gifmaker.screens.Screens.page
import com.qualeren.gifmaker.ui.activity.MainActivity
import com.qualeren.gifmaker.util.MediaFetcher
import com.qualeren.gifmaker.util.SettingsPrefs
import host.MediaStoreProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * The rows are listed in the same order as the SettingsPrefs fields compared below, so one
     * list of tab indexes checks both.
     */
    private val rows = listOf(R.id.tbl_view_gallery, R.id.tbl_gif_quality, R.id.tbl_video_quality, R.id.tbl_file_type)

    @Test
    fun tabRowsStoreTheirChoiceShowItAgainAndRateAndShareOpenTheStore() {
        val controller = TestHost.start()
        val old = TestHost.gif("DCIM/old.gif", 2)
        val new = TestHost.gif("DCIM/new.gif", 2)
        // `old` is made a minute older than `new`, so the two sort in a fixed order by time.
        old.setLastModified(new.lastModified() - 60_000)
        // Indexed again after its time changed, before the fetcher orders the GIFs.
        MediaStoreProvider.index(TestHost.app, old.path)
        var activity = controller.get()
        activity.page(R.id.nav_settings)
        // Defaults: newest first, medium GIF and video quality, MP4.
        assertEquals(listOf(0, 1, 1, 1), rows.map { activity.tabs(it).selectedTabPosition })
        // With the default order, newest first, the newer file comes first.
        assertEquals(new.path, MediaFetcher(activity).getGIFs().first().path)

        val chosen = listOf(1, 2, 0, 0)
        rows.zip(chosen).forEach { (row, tab) -> activity.tabs(row).getTabAt(tab)!!.view.performClick() }
        assertEquals(chosen, listOf(SettingsPrefs.viewGallery, SettingsPrefs.gifQuality, SettingsPrefs.videoQuality,
            SettingsPrefs.fileType))
        // Gallery choice 1 reverses the order, so the older file now comes first.
        assertEquals(old.path, MediaFetcher(activity).getGIFs().first().path)

        // Recreate builds a new activity instance, so the reference is replaced before the rows
        // are read again.
        activity = controller.recreate().get()
        TestHost.idle()
        assertEquals(chosen, rows.map { activity.tabs(it).selectedTabPosition })

        // The recreated activity does not open Settings on its own, so the page is opened again
        // before its rows are tapped.
        activity.page(R.id.nav_settings)
        activity.findViewById<android.view.View>(R.id.row_rate).performClick()
        val rate = nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, rate.action)
        // The rate intent opens a market details URI.
        assertEquals("market", rate.data!!.scheme)
        assertEquals("details", rate.data!!.host)
        activity.findViewById<android.view.View>(R.id.row_share).performClick()
        val share = chosen()
        assertEquals(Intent.ACTION_SEND, share.action)
        // The shared text ends with the store details query for this app's own package.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("details?id=" + activity.packageName))
    }

    private fun MainActivity.tabs(id: Int) = findViewById<TabLayout>(id)
}
