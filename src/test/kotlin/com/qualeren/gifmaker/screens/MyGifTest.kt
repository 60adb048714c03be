/*
 * Robolectric tests of the My GIF page, whose list holds a header tile at adapter position 0,
 * showing the GIF count and the user's name, followed by one tile per GIF. The first test runs one
 * long path through the page: it renames the user, refreshes, deletes a tile, and opens
 * ShowGifFragment to play, share, delete and edit. The other two tests check the page without
 * storage permission and with read permission alone. `open` taps a tile and waits until the GIF is
 * decoded and the loading dialog has gone. `pull` fakes a swipe-to-refresh, including the
 * animation end Robolectric never delivers.
 */
package com.qualeren.gifmaker.screens

import android.Manifest
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.qualeren.gifmaker.R
import com.qualeren.gifmaker.TestHost
import com.qualeren.gifmaker.TestHost.top
import com.qualeren.gifmaker.model.Gif
import com.qualeren.gifmaker.screens.Screens.chosen
import com.qualeren.gifmaker.screens.Screens.confirm
import com.qualeren.gifmaker.screens.Screens.indexed
import com.qualeren.gifmaker.screens.Screens.item
import com.qualeren.gifmaker.screens.Screens.page
import com.qualeren.gifmaker.screens.Screens.settle
import com.qualeren.gifmaker.ui.activity.MainActivity
import com.qualeren.gifmaker.ui.fragment.GifEditorFragment
import com.qualeren.gifmaker.ui.fragment.MyGifFragment
import com.qualeren.gifmaker.ui.fragment.ShowGifFragment
import com.qualeren.gifmaker.util.SettingsPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import pl.droidsonroids.gif.GifDrawable
import pl.droidsonroids.gif.GifImageView
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MyGifTest {
    @Test
    fun listsGifsUnderHeaderEditsNameRefreshesDeletesAndOpensShowGif() {
        val activity = TestHost.start().get()
        // `gifs` tracks which files should still exist; it is updated after every add or delete,
        // so the later `single` calls can find the file that is left.
        val gifs = mutableListOf(TestHost.gif("DCIM/a.gif", 3), TestHost.gif("Pictures/b.gif", 3))
        // A photo sits next to the GIFs, and the "2 GIFs" check below shows it is not counted.
        TestHost.photo("DCIM/photo.jpg", 0xFF00FF00.toInt())
        activity.page(R.id.nav_my_gif)
        val fragment = activity.top<MyGifFragment>()!!
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.rv_my_gif)
        fun count() = list.item(0).findViewById<TextView>(R.id.tv_gif_number).text.toString()
        // The adapter counts the header plus one tile per GIF: 1 + 2 = 3.
        assertEquals("2 GIFs", count())
        assertEquals(3, list.adapter!!.itemCount)

        list.item(0).findViewById<View>(R.id.img_edit).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<EditText>(R.id.edt_name)!!.setText("  Ann Lee ")
        confirm()
        assertEquals("Ann Lee", SettingsPrefs.name)
        assertEquals("Ann Lee", list.item(0).findViewById<TextView>(R.id.tv_name).text.toString())

        // The file is written after the list has loaded, so only a refresh can pick it up.
        gifs += TestHost.gif("DCIM/c.gif", 3)
        pull(fragment.requireView().findViewById(R.id.swipe_refresh_layout))
        // The refresh completes on a later looper turn, so the count is polled: 4 is the header
        // plus three tiles.
        TestHost.waitFor("refreshed list") { list.adapter!!.itemCount == 4 }
        assertEquals("3 GIFs", count())

        // Delete on a tile asks, then removes the file and its media row.
        list.item(1).findViewById<View>(R.id.img_delete).performClick()
        confirm()
        // Which GIF sits at position 1 is not fixed, so the deleted file is found as the one now
        // missing; `single` also fails unless exactly one went.
        val deleted = gifs.single { !it.exists() }
        assertFalse(indexed(deleted))
        gifs -= deleted
        assertEquals("2 GIFs", count())

        // A tile opens ShowGifFragment: play and pause, share, delete.
        var show = open(list, 1, activity)
        // The test reads which GIF opened from the fragment's "gif" argument, because the tile
        // order is not known in advance.
        val shown = File(show.requireArguments().getParcelable<Gif>("gif")!!.path)
        val image = show.requireView().findViewById<View>(R.id.img_gif)
        val play = show.requireView().findViewById<View>(R.id.img_play_gif)
        val drawable = (show.requireView().findViewById<GifImageView>(R.id.img_gif).drawable as GifDrawable)
        assertTrue(drawable.isRunning)
        // A tap on the image pauses the animation and shows the play button; tapping play resumes
        // it and hides the button again.
        image.performClick()
        assertFalse(drawable.isRunning)
        assertEquals(View.VISIBLE, play.visibility)
        play.performClick()
        assertTrue(drawable.isRunning)
        assertEquals(View.GONE, play.visibility)

        show.requireView().findViewById<View>(R.id.action_share).performClick()
        val share = chosen()
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("image/gif", share.type)
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM))

        show.requireView().findViewById<View>(R.id.action_delete_or_download).performClick()
        confirm()
        // Deleting pops ShowGifFragment asynchronously, so the test waits until it is no longer on
        // top.
        TestHost.waitFor("back to the list") { activity.top<ShowGifFragment>() == null }
        assertFalse(shown.exists())
        assertFalse(indexed(shown))
        gifs -= shown
        // The label keeps the plural even for one; the adapter then holds the header plus one
        // tile.
        assertEquals("1 GIFs", count())
        assertEquals(2, list.adapter!!.itemCount)

        // Edit opens the GIF editor on the GIF shown.
        show = open(list, 1, activity)
        show.requireView().findViewById<View>(R.id.action_edit).performClick()
        settle()
        val editor = activity.top<GifEditorFragment>()!!
        // `gifs.single()` is the one remaining file, so the editor must have received exactly that
        // path.
        assertEquals(gifs.single().path, editor.requireArguments().getParcelable<Gif>("gif")!!.path)
    }

    @Test
    fun withoutPermissionShowsAllowButtonThatLoadsTheGifsWhenGranted() {
        // Started with no permissions granted.
        val activity = TestHost.start(grant = false).get()
        TestHost.gif("DCIM/a.gif", 3)
        activity.page(R.id.nav_my_gif)
        val view = activity.top<MyGifFragment>()!!.requireView()
        val list = view.findViewById<RecyclerView>(R.id.rv_my_gif)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.tv_permission_denied).visibility)
        // Although a GIF is on disk, only the header is listed until access is granted.
        assertEquals(1, list.adapter!!.itemCount)

        view.findViewById<View>(R.id.btn_allow_access).performClick()
        // Answers the pending permission request as granted, which should make the page load its
        // GIFs.
        TestHost.answerPermissions(activity, granted = true)
        settle()
        assertEquals(View.GONE, view.findViewById<View>(R.id.btn_allow_access).visibility)
        assertEquals(2, list.adapter!!.itemCount)
    }

    @Test
    fun readPermissionAloneListsAndRefreshesTheGifsAndLeavingDropsAWaitingRefresh() {
        // The controller is kept so the activity can be taken through pause, stop and destroy at
        // the end.
        val controller = TestHost.start(grant = false)
        val activity = controller.get()
        // Only read access is granted, yet the denied message stays hidden and the header plus one
        // GIF are listed.
        shadowOf(TestHost.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        TestHost.gif("DCIM/a.gif", 3)
        activity.page(R.id.nav_my_gif)
        val view = activity.top<MyGifFragment>()!!.requireView()
        val list = view.findViewById<RecyclerView>(R.id.rv_my_gif)
        assertEquals(View.GONE, view.findViewById<View>(R.id.tv_permission_denied).visibility)
        assertEquals(2, list.adapter!!.itemCount)
        TestHost.gif("DCIM/b.gif", 3)
        pull(view.findViewById(R.id.swipe_refresh_layout))
        TestHost.waitFor("refreshed list") { list.adapter!!.itemCount == 3 }

        // The app closes while a refresh waits out its second.
        pull(view.findViewById(R.id.swipe_refresh_layout))
        // The activity is destroyed while the second refresh is still pending.
        controller.pause().stop().destroy()
        // Running the clock past the one-second wait lets any delayed refresh fire after the
        // screen is gone; there is no assertion, so the test fails only if that throws.
        settle(1500)
    }

    /**
     * `position` counts the header, so 1 is the first GIF tile.
     */
    private fun open(list: RecyclerView, position: Int, activity: MainActivity): ShowGifFragment {
        list.item(position).performClick()
        settle()
        val show = activity.top<ShowGifFragment>()!!
        TestHost.waitFor("GIF shown") {
            val image = show.requireView().findViewById<GifImageView>(R.id.img_gif)
            // Both must hold: the GIF has been decoded into a GifDrawable, and the loading dialog
            // fragment has been removed.
            image.drawable is GifDrawable && !show.mLoadingDialog.isAdded
        }
        return show
    }

    /**
     * Drags down from the top of the list, as a pull to refresh. Robolectric runs the spinner's animation but never
     * calls the view's onAnimationEnd, where SwipeRefreshLayout tells its listener, so that call is made here.
     */
    private fun pull(view: SwipeRefreshLayout) {
        // All events share one down time `t`, with event times 16 ms apart.
        val t = SystemClock.uptimeMillis()
        val x = view.width / 2f
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 20f, 0))
        // Ten moves of 60 px each drag from y 20 to y 620, far enough that the layout enters
        // refreshing, as asserted below.
        for (i in 1..10) view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x, 20f + i * 60, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, 620f, 0))
        assertTrue(view.isRefreshing)
        // Lets the spinner's animation run its course on the looper clock.
        settle(1000)
        // The spinner is found among the layout's children by its simple class name; `single`
        // fails unless there is exactly one.
        val spinner = (0 until view.childCount).map(view::getChildAt).single { it.javaClass.simpleName == "CircleImageView" }
        // `onAnimationEnd` is protected in View, so it is made accessible and invoked by
        // reflection on the spinner.
        View::class.java.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }.invoke(spinner)
    }
}
