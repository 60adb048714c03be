package com.qualeren.gifmaker.picker

import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.qualeren.gifmaker.R
import com.qualeren.gifmaker.TestHost
import com.qualeren.gifmaker.TestHost.top
import com.qualeren.gifmaker.model.Gif
import com.qualeren.gifmaker.model.Photo
import com.qualeren.gifmaker.ui.activity.MainActivity
import com.qualeren.gifmaker.ui.fragment.GifEditorFragment
import com.qualeren.gifmaker.ui.fragment.MediaPickerFragment
import com.qualeren.gifmaker.ui.fragment.PhotoToGifFragment
import com.qualeren.gifmaker.ui.fragment.VideoTrimmerFragment
import com.qualeren.gifmaker.util.SettingsPrefs
import host.MediaStoreProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MediaPickerTest {
    private val red = 0xFFFF0000.toInt()
    private val green = 0xFF00FF00.toInt()
    private val blue = 0xFF0000FF.toInt()

    /** A photo added to the media store [seconds] after the epoch. */
    private fun photo(name: String, colour: Int, seconds: Long): File {
        val file = TestHost.photo(name, colour)
        file.setLastModified(seconds * 1000)
        MediaStoreProvider.index(TestHost.app, file.path)
        return file
    }

    /** Folder a holds a1 (oldest) and a2 (newest), folder b holds b1 (added between them). */
    private fun photos() = listOf(
        photo("DCIM/a/a1.jpg", red, 1000), photo("DCIM/a/a2.jpg", green, 3000), photo("Pictures/b/b1.jpg", blue, 2000)
    )

    private fun settle(ms: Long = 500) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun open(activity: MainActivity, card: Int): MediaPickerFragment {
        activity.findViewById<View>(card).performClick()
        settle()
        return activity.top<MediaPickerFragment>()!!
    }

    private fun <T : View> MediaPickerFragment.find(id: Int): T = requireView().findViewById(id)

    private fun RecyclerView.at(position: Int): View {
        settle()
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun RecyclerView.textAt(position: Int, id: Int) = at(position).findViewById<TextView>(id)

    /** Taps the items at [positions], then Next; returns the paths the photo editor was opened with. */
    private fun next(activity: MainActivity, picker: MediaPickerFragment, vararg positions: Int): List<String> {
        val grid = picker.find<RecyclerView>(R.id.rv_photo)
        positions.forEach { grid.at(it).performClick() }
        picker.find<View>(R.id.img_next).performClick()
        settle()
        assertNull(activity.top<MediaPickerFragment>())
        return activity.top<PhotoToGifFragment>()!!.requireArguments().getParcelableArrayList<Photo>("images")!!.map { it.path }
    }

    @Test
    fun photosUnderFolderHeadersArePickedCountedRemovedClearedAndNextOpensPhotoEditor() {
        val activity = TestHost.start().get()
        val (a1, a2, b1) = photos()
        val picker = open(activity, R.id.cv_photo_to_gif)
        val grid = picker.find<RecyclerView>(R.id.rv_photo)
        val bar = picker.find<RecyclerView>(R.id.rv_photo_selected)
        val total = picker.find<TextView>(R.id.tv_num_photo)
        assertEquals(View.GONE, picker.find<View>(R.id.tv_empty).visibility)
        // Sub-header a, its two photos, sub-header b, its photo.
        assertEquals(5, grid.adapter!!.itemCount)
        assertEquals("a", grid.textAt(0, R.id.tv_sub_header).text)
        assertEquals("b", grid.textAt(3, R.id.tv_sub_header).text)
        grid.at(0).performClick()
        assertEquals(3, grid.adapter!!.itemCount)
        assertEquals("b", grid.textAt(1, R.id.tv_sub_header).text)
        grid.at(0).performClick()
        assertEquals(5, grid.adapter!!.itemCount)

        // Each tap adds the photo to the bar and counts it on the photo, up to 100.
        repeat(101) { grid.at(1).performClick() }
        assertEquals("Maximum number of photos is 100", ShadowToast.getTextOfLatestToast())
        assertEquals("100", grid.textAt(1, R.id.tv_count).text)
        assertEquals("100", total.text)
        assertEquals(100, bar.adapter!!.itemCount)
        bar.at(99).findViewById<View>(R.id.img_remove).performClick()
        assertEquals("99", grid.textAt(1, R.id.tv_count).text)
        assertEquals("99", total.text)
        picker.find<View>(R.id.img_delete_all).performClick()
        assertEquals(View.GONE, grid.textAt(1, R.id.tv_count).visibility)
        assertEquals("0", total.text)
        assertEquals(0, bar.adapter!!.itemCount)

        // A count stays on its photo when the section above is collapsed and expanded again.
        grid.at(0).performClick()
        grid.at(2).performClick()
        grid.at(0).performClick()
        assertEquals(View.GONE, grid.textAt(2, R.id.tv_count).visibility)
        assertEquals("1", grid.textAt(4, R.id.tv_count).text)
        picker.find<View>(R.id.img_delete_all).performClick()

        // Newest first by default; the editor gets the photos in the order tapped.
        assertEquals(listOf(b1, a2, a1).map { it.path }, next(activity, picker, 4, 1, 2))
    }

    @Test
    fun oldestFirstWhenSettingsSaySo() {
        val activity = TestHost.start().get()
        val (a1, a2, b1) = photos()
        SettingsPrefs.viewGallery = SettingsPrefs.VIEW_GALLERY_OLDEST
        val picker = open(activity, R.id.cv_photo_to_gif)
        assertEquals(listOf(a1, a2, b1).map { it.path }, next(activity, picker, 1, 2, 4))
    }

    @Test
    fun zoomShowsPhotoFullScreenAndItsBackClosesIt() {
        val activity = TestHost.start().get()
        photos()
        val picker = open(activity, R.id.cv_photo_to_gif)
        val grid = picker.find<RecyclerView>(R.id.rv_photo)
        TestHost.waitFor("thumbnail") { grid.at(1).findViewById<ImageView>(R.id.img_photo).drawable != null }
        grid.at(1).findViewById<View>(R.id.img_icon_zoom).performClick()
        val zoom = picker.find<ImageView>(R.id.img_zoom)
        TestHost.waitFor("zoomed photo") { zoom.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, picker.find<View>(R.id.container_zoom).visibility)
        val bitmap = (zoom.drawable as BitmapDrawable).bitmap
        val centre = bitmap.getPixel(bitmap.width / 2, bitmap.height / 2)
        assertTrue("green photo, got %08X".format(centre), listOf(16, 8, 0).all {
            Math.abs((green shr it and 0xFF) - (centre shr it and 0xFF)) <= 16
        })

        picker.find<View>(R.id.img_back).performClick()
        settle(1000)
        assertEquals(View.GONE, zoom.visibility)
        assertEquals(View.GONE, picker.find<View>(R.id.container_zoom).visibility)
        assertEquals(View.GONE, picker.find<View>(R.id.img_zoom_dummy).visibility)
        assertEquals(View.VISIBLE, grid.at(1).visibility)
    }

    @Test
    fun emptyShowsMessageVideosShowDurationAndOpenTrimmerGifsOpenGifEditor() {
        val activity = TestHost.start().get()
        val gif = TestHost.gif("DCIM/g/anim.gif", 3)
        val video = TestHost.mp4("DCIM/v/clip.mp4", 65, fps = 1)
        var picker = open(activity, R.id.cv_photo_to_gif)
        assertEquals(View.VISIBLE, picker.find<View>(R.id.tv_empty).visibility)
        picker.find<View>(R.id.img_left).performClick()
        settle()
        assertNull(activity.top<MediaPickerFragment>())

        picker = open(activity, R.id.cv_video_to_gif)
        var grid = picker.find<RecyclerView>(R.id.rv_photo)
        assertEquals("01:05", grid.textAt(1, R.id.tv_duration).text)
        grid.at(1).performClick()
        settle()
        assertNull(activity.top<MediaPickerFragment>())
        assertEquals(video.path, activity.top<VideoTrimmerFragment>()!!.requireArguments().getString("path"))

        picker = open(activity, R.id.cv_gif_editor)
        grid = picker.find(R.id.rv_photo)
        assertEquals(View.VISIBLE, grid.textAt(1, R.id.tv_label_gif).visibility)
        grid.at(1).performClick()
        settle()
        assertNull(activity.top<MediaPickerFragment>())
        @Suppress("DEPRECATION")
        assertEquals(gif.path, activity.top<GifEditorFragment>()!!.requireArguments().getParcelable<Gif>("gif")!!.path)
    }
}
