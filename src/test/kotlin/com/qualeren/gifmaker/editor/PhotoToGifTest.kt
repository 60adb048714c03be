/*
 * A Robolectric test turns three one-colour JPEGs of different shapes into PhotoToGifFragment
 * frames. It checks that each frame matches the preview view's size, with the photo fitted inside
 * and transparent bands around it. It then saves a GIF and an MP4 and compares their centre
 * colours, size and frame delay.
 */
package com.qualeren.gifmaker.editor

import android.graphics.Color
import android.view.View
import com.qualeren.gifmaker.R
import com.qualeren.gifmaker.TestHost
import com.qualeren.gifmaker.editor.Saved.BLUE
import com.qualeren.gifmaker.editor.Saved.GREEN
import com.qualeren.gifmaker.editor.Saved.RED
import com.qualeren.gifmaker.editor.Saved.centre
import com.qualeren.gifmaker.model.Photo
import com.qualeren.gifmaker.ui.activity.MainActivity
import com.qualeren.gifmaker.ui.fragment.GifResultFragment
import com.qualeren.gifmaker.ui.fragment.PhotoToGifFragment
import com.qualeren.gifmaker.ui.fragment.VideoResultFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PhotoToGifTest {
    private fun open(activity: MainActivity, photos: List<File>): PhotoToGifFragment {
        // Photos become frames in list order, so the frame colours follow red, green and blue.
        val editor = PhotoToGifFragment.instance(ArrayList(photos.map { Photo(path = it.path) }))
        return Saved.open(activity, editor) { editor.mBitmaps }
    }

    @Test
    fun pickedPhotosBecomeLetterboxedFramesAndSaveAsGifAndVideo() {
        val activity = TestHost.start().get()
        // A wide, a tall and a square photo.
        val photos = listOf(
            TestHost.photo("wide.jpg", Color.RED, 160, 60),
            TestHost.photo("tall.jpg", Color.GREEN, 60, 160),
            TestHost.photo("square.jpg", Color.BLUE, 100, 100)
        )
        val colours = listOf(RED, GREEN, BLUE)
        var editor = open(activity, photos)
        val view = editor.requireView().findViewById<View>(R.id.gpu_image_view)
        // distinct leaves a single pair only when every frame has the view's exact size.
        assertEquals(listOf(view.width to view.height), editor.mBitmaps.map { it.width to it.height }.distinct())
        assertEquals(colours, editor.mBitmaps.map { it.centre() })
        // The wide photo leaves bands above and below, the tall one at the sides.
        assertEquals(Color.TRANSPARENT, editor.mBitmaps[0].getPixel(view.width / 2, 2))
        assertEquals(Color.TRANSPARENT, editor.mBitmaps[1].getPixel(2, view.height / 2))
        Saved.cropAfterPlayback(editor, editor.mBitmaps, 1100)

        val gif = Saved.gifFrames(Saved.save<GifResultFragment>(activity, editor, 0, "gif"))
        assertEquals(colours, gif.map { it.centre })
        // The dialog offers 480 wide at the view's ratio (height rounded to even); a second a frame, as the
        // speed bar starts.
        assertEquals(480, gif[0].width)
        // Integer division plus a tolerance of 1 allows for the height being rounded to even; for
        // example, a 1080x1440 view expects 480 × 1440 / 1080 = 640.
        assertTrue(Math.abs(gif[0].height - 480 * view.height / view.width) <= 1)
        assertEquals(listOf(1000), gif.map { it.delayMs }.distinct())

        // The editor is reopened so the video is saved from a new fragment, not from the state
        // left by the GIF save.
        editor = open(activity, photos)
        val video = Saved.video(Saved.save<VideoResultFragment>(activity, editor, 1, "mp4"))
        assertEquals("h264", video.codec)
        assertEquals(colours, video.centres)
    }
}
