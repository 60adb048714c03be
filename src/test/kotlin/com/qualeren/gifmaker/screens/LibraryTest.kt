package com.qualeren.gifmaker.screens

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.qualeren.gifmaker.R
import com.qualeren.gifmaker.TestHost
import com.qualeren.gifmaker.TestHost.top
import com.qualeren.gifmaker.ad.FlurryPrefs
import com.qualeren.gifmaker.extension.getAppFolderPath
import com.qualeren.gifmaker.screens.Screens.chosen
import com.qualeren.gifmaker.screens.Screens.indexed
import com.qualeren.gifmaker.screens.Screens.item
import com.qualeren.gifmaker.screens.Screens.page
import com.qualeren.gifmaker.screens.Screens.settle
import com.qualeren.gifmaker.ui.activity.MainActivity
import com.qualeren.gifmaker.ui.fragment.GifEditorFragment
import com.qualeren.gifmaker.ui.fragment.ShowGifFragment
import com.qualeren.gifmaker.util.SettingsPrefs
import host.GifLibraryServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    @Test
    fun gridShowsLibraryGifsAndShowGifPlaysDownloadsSharesAndEditsOne() {
        val gifs = (1..3).map {
            TestHost.ffmpeg("library/$it.gif", "-f", "lavfi", "-i", "testsrc=size=64x48:rate=5", "-frames:v", "${it + 1}",
                index = false)
        }
        val server = GifLibraryServer(gifs[0].parentFile!!)
        try {
            SettingsPrefs.libraryUrl = server.baseUrl()
            FlurryPrefs.gifCount = 3
            val activity = TestHost.start().get()
            activity.page(R.id.nav_library)
            val grid = activity.findViewById<RecyclerView>(R.id.rv_gif_library)
            assertEquals(3, grid.adapter!!.itemCount)

            val show = open(grid, 1, activity)
            assertEquals("${server.baseUrl()}/2.gif", show.requireArguments().getString("url"))
            TestHost.waitFor("GIF downloaded") { show.mUrlDrawable != null && !show.mLoadingDialog.isAdded }
            val drawable = show.mUrlDrawable!!
            assertEquals(3, drawable.numberOfFrames)
            assertTrue(drawable.isRunning)
            show.requireView().findViewById<View>(R.id.img_gif).performClick()
            assertFalse(drawable.isRunning)
            show.requireView().findViewById<View>(R.id.img_play_gif).performClick()
            assertTrue(drawable.isRunning)

            show.requireView().findViewById<View>(R.id.action_share).performClick()
            assertEquals("${server.baseUrl()}/2.gif", chosen().getStringExtra(Intent.EXTRA_TEXT))

            show.requireView().findViewById<View>(R.id.action_delete_or_download).performClick()
            TestHost.waitFor("saved toast") { ShadowToast.getTextOfLatestToast()?.startsWith("Saved to ") == true }
            val saved = File(ShadowToast.getTextOfLatestToast().removePrefix("Saved to "))
            assertEquals(File(getAppFolderPath()), saved.parentFile)
            assertArrayEquals(gifs[1].readBytes(), saved.readBytes())
            assertTrue(indexed(saved))

            // The editor opens on a copy in the app folder and deletes it once its frames are read.
            show.requireView().findViewById<View>(R.id.action_edit).performClick()
            TestHost.waitFor("GIF editor") { activity.top<GifEditorFragment>() != null }
            val editor = activity.top<GifEditorFragment>()!!
            val copy = File(editor.requireArguments().getString("path")!!)
            assertEquals(File(getAppFolderPath()), copy.parentFile)
            TestHost.waitFor("frames of the copy") { editor.mBitmaps.size == 3 && !copy.exists() }
        } finally {
            server.stop()
        }
    }

    @Test
    fun unreachableServerShowsErrorCountsDownAndGoesBack() {
        val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        SettingsPrefs.libraryUrl = "http://127.0.0.1:$port/GifMaker/gif"
        FlurryPrefs.gifCount = 1
        val activity = TestHost.start().get()
        activity.page(R.id.nav_library)
        val show = open(activity.findViewById(R.id.rv_gif_library), 0, activity)
        fun message() = show.mLoadingDialog.view?.findViewById<TextView>(R.id.tv_message)?.text.toString()
        TestHost.waitFor("error message") { message() == "Something went wrong!" }
        TestHost.waitFor("countdown") { message().startsWith("Exit in ") }
        TestHost.waitFor("back to the library") { activity.top<ShowGifFragment>() == null }
        assertFalse(show.mLoadingDialog.isAdded)
    }

    @Test
    fun downloadWithoutPermissionAsksAndSavesWhenGranted() {
        val gif = TestHost.ffmpeg("library/1.gif", "-f", "lavfi", "-i", "testsrc=size=64x48:rate=5", "-frames:v", "2",
            index = false)
        val server = GifLibraryServer(gif.parentFile!!)
        try {
            SettingsPrefs.libraryUrl = server.baseUrl()
            FlurryPrefs.gifCount = 1
            val activity = TestHost.start(grant = false).get()
            activity.page(R.id.nav_library)
            val show = open(activity.findViewById(R.id.rv_gif_library), 0, activity)
            TestHost.waitFor("GIF downloaded") { show.mUrlDrawable != null }
            // Denied, nothing is saved; asked again and granted, the GIF is saved.
            show.requireView().findViewById<View>(R.id.action_delete_or_download).performClick()
            TestHost.answerPermissions(activity, granted = false)
            settle(1000)
            assertNull(ShadowToast.getTextOfLatestToast())
            show.requireView().findViewById<View>(R.id.action_delete_or_download).performClick()
            TestHost.answerPermissions(activity, granted = true)
            TestHost.waitFor("saved toast") { ShadowToast.getTextOfLatestToast()?.startsWith("Saved to ") == true }
            assertArrayEquals(gif.readBytes(), File(ShadowToast.getTextOfLatestToast().removePrefix("Saved to ")).readBytes())
        } finally {
            server.stop()
        }
    }

    private fun open(grid: RecyclerView, position: Int, activity: MainActivity): ShowGifFragment {
        grid.item(position).performClick()
        settle()
        return activity.top<ShowGifFragment>()!!
    }
}
