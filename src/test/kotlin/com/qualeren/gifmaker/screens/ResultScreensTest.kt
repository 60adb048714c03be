/*
 * Robolectric tests of the two result screens, GifResultFragment and VideoResultFragment. Each
 * test adds a screen the way the activity does and toggles its playback. It then shares to a named
 * app, shares through a chooser, and finally deletes. The `add`, `click` and `visibility`
 * extensions each run the looper after acting, so later checks see the settled UI. `deletes`
 * confirms the screen's Delete and then checks that the file, its media store row and the fragment
 * are all gone.
 */
package com.qualeren.gifmaker.screens

import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.VideoView
import androidx.fragment.app.Fragment
import com.qualeren.gifmaker.R
import com.qualeren.gifmaker.TestHost
import com.qualeren.gifmaker.screens.Screens.chosen
import com.qualeren.gifmaker.screens.Screens.confirm
import com.qualeren.gifmaker.screens.Screens.indexed
import com.qualeren.gifmaker.screens.Screens.nextStarted
import com.qualeren.gifmaker.screens.Screens.settle
import com.qualeren.gifmaker.ui.activity.MainActivity
import com.qualeren.gifmaker.ui.fragment.GifResultFragment
import com.qualeren.gifmaker.ui.fragment.VideoResultFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import pl.droidsonroids.gif.GifDrawable
import pl.droidsonroids.gif.GifImageView
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ResultScreensTest {
    private fun <T : Fragment> MainActivity.add(fragment: T): T {
        // The fragment's class name is passed as both arguments to `addFragmentGrowIn`.
        addFragmentGrowIn(fragment, fragment.javaClass.name, fragment.javaClass.name)
        settle()
        return fragment
    }

    private fun Fragment.click(id: Int) {
        requireView().findViewById<View>(id).performClick()
        settle()
    }

    private fun Fragment.visibility(id: Int) = requireView().findViewById<View>(id).visibility

    /** Deletes through the screen's Delete and checks the file, its media row and the screen are gone. */
    private fun deletes(activity: MainActivity, screen: Fragment, file: File) {
        screen.click(R.id.action_delete)
        confirm()
        assertFalse(file.exists())
        assertFalse(indexed(file))
        // Identity comparison, so another instance of the same fragment class would not hide a
        // screen that failed to close.
        assertTrue(activity.supportFragmentManager.fragments.none { it === screen })
    }

    @Test
    fun gifResultPlaysPausesSharesAndDeletes() {
        val activity = TestHost.start().get()
        val gif = TestHost.gif("GIFMaker/result.gif", 3)
        val screen = activity.add(GifResultFragment.instance(gif.path))
        // The drawable is set after an asynchronous load, so its type is polled before it is cast.
        TestHost.waitFor("GIF shown") { screen.requireView().findViewById<GifImageView>(R.id.img_gif).drawable is GifDrawable }
        val drawable = screen.requireView().findViewById<GifImageView>(R.id.img_gif).drawable as GifDrawable
        assertTrue(drawable.isRunning)
        screen.click(R.id.img_gif)
        assertFalse(drawable.isRunning)
        assertEquals(View.VISIBLE, screen.visibility(R.id.img_play_gif))
        screen.click(R.id.img_play_gif)
        assertTrue(drawable.isRunning)
        assertEquals(View.GONE, screen.visibility(R.id.img_play_gif))

        screen.click(R.id.share_whats_app)
        val named = nextStarted()!!
        assertEquals(Intent.ACTION_SEND, named.action)
        // A named share is an ACTION_SEND aimed at one package rather than at a chooser.
        assertEquals("com.whatsapp", named.`package`)
        assertEquals("image/gif", named.type)
        // The named share carries a file URI built from the path.
        assertEquals(Uri.fromFile(gif), named.getParcelableExtra(Intent.EXTRA_STREAM))
        screen.click(R.id.share_more)
        assertEquals("image/gif", chosen().type)
        // A named app that isn't installed gives a toast.
        shadowOf(TestHost.app).checkActivities(true)
        screen.click(R.id.share_viber)
        assertEquals("Application not available", ShadowToast.getTextOfLatestToast())
        shadowOf(TestHost.app).checkActivities(false)

        deletes(activity, screen, gif)
    }

    @Test
    fun videoResultPlaysPausesSharesAndDeletes() {
        val activity = TestHost.start().get()
        val video = TestHost.mp4("GIFMaker/result.mp4", 1)
        val screen = activity.add(VideoResultFragment.instance(video.path))
        val player = screen.requireView().findViewById<VideoView>(R.id.video_view)
        // The video starts on its own, with the play button hidden while it plays.
        assertTrue(player.isPlaying)
        assertEquals(View.GONE, screen.visibility(R.id.img_play_gif))
        // A tap on the container, not on the VideoView itself, pauses the video.
        screen.click(R.id.video_view_container)
        assertFalse(player.isPlaying)
        assertEquals(View.VISIBLE, screen.visibility(R.id.img_play_gif))
        screen.click(R.id.img_play_gif)
        assertTrue(player.isPlaying)

        screen.click(R.id.share_facebook)
        val named = nextStarted()!!
        assertEquals("com.facebook.katana", named.`package`)
        assertEquals(Uri.fromFile(video), named.getParcelableExtra(Intent.EXTRA_STREAM))
        screen.click(R.id.share_more)
        val share = chosen()
        assertEquals("video/*", share.type)
        val stream = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // Unlike the named share, which gets a file URI, the chooser share streams a content URI
        // under the external video table of MediaStore.
        assertTrue(stream.toString().startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString() + "/"))

        deletes(activity, screen, video)
    }
}
