/*
 * Robolectric tests drive GifEditorFragment on a GIF whose frames have known centre colours. They
 * check the frame and speed controls, playback timing against the paused main looper, crop and
 * seek, and then the frames and delays of the GIF and MP4 that Saved reads back from the saved
 * files. Time only moves when the tests idle the main looper, so frame changes land at exact
 * multiples of the frame delay.
 */
package com.qualeren.gifmaker.editor

import android.os.Looper
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import com.qualeren.gifmaker.R
import com.qualeren.gifmaker.TestHost
import com.qualeren.gifmaker.editor.Saved.BLUE
import com.qualeren.gifmaker.editor.Saved.GREEN
import com.qualeren.gifmaker.editor.Saved.RED
import com.qualeren.gifmaker.editor.Saved.WHITE
import com.qualeren.gifmaker.editor.Saved.centre
import com.qualeren.gifmaker.extension.getAppFolderPath
import com.qualeren.gifmaker.model.Gif
import com.qualeren.gifmaker.ui.activity.MainActivity
import com.qualeren.gifmaker.ui.fragment.GifEditorFragment
import com.qualeren.gifmaker.ui.fragment.GifResultFragment
import com.qualeren.gifmaker.ui.fragment.VideoResultFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class GifEditorTest {
    /**
     * This is the expected frame order, with frame index 0 centred red.
     */
    private val colours = listOf(RED, GREEN, BLUE, WHITE)

    /**
     * Each call builds a new fragment for the same file, so a later save starts without the
     * direction or loop set by an earlier one.
     */
    private fun open(activity: MainActivity, gif: File): GifEditorFragment {
        val editor = GifEditorFragment.instance(Gif(path = gif.path), null)
        return Saved.open(activity, editor) { editor.mBitmaps }
    }

    private fun text(editor: GifEditorFragment, id: Int) = editor.requireView().findViewById<TextView>(id).text.toString()

    @Test
    fun gifOpensWithItsFramesPlaysSeeksAndSavesAsLoopedGifAndAsVideo() {
        val activity = TestHost.start().get()
        val gif = Saved.colourGif("four.gif", *colours.toIntArray())
        var editor = open(activity, gif)
        val root = editor.requireView()
        val sbFrame = root.findViewById<SeekBar>(R.id.sbFrame)
        val sbSpeed = root.findViewById<SeekBar>(R.id.sbSpeed)
        assertEquals("4", text(editor, R.id.tvTotalFrame))
        // The bar holds 0-based frame indexes, so four frames give max 3. The current-frame label
        // shows the index plus one.
        assertEquals(3, sbFrame.max)
        assertEquals(colours, editor.mBitmaps.map { it.centre() })
        // 200 ms a frame is 5 fps on the speed bar.
        assertEquals(40, sbSpeed.progress)
        assertEquals(activity.getString(R.string.number_fps, 5L), text(editor, R.id.tvFPS))

        // Play advances the frames; a tap on the preview pauses on one.
        root.findViewById<View>(R.id.img_play_gif).performClick()
        assertEquals(View.GONE, root.findViewById<View>(R.id.img_play_gif).visibility)
        // At 200 ms a frame, 450 ms covers the changes at 200 and 400 ms, so the label goes from 1
        // to 3 but not on to 4 at 600 ms.
        shadowOf(Looper.getMainLooper()).idleFor(450, TimeUnit.MILLISECONDS)
        assertEquals("3", text(editor, R.id.tvCurrentFrame))
        root.findViewById<View>(R.id.gpu_image_view).performClick()
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.img_play_gif).visibility)
        // A further second with no change shows that the tap cancelled the pending frame changes.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        assertEquals("3", text(editor, R.id.tvCurrentFrame))

        // Crop after playback crops each frame in place; play then plays the cropped frames.
        Saved.cropAfterPlayback(editor, editor.mBitmaps, 250)
        // Matching centres show that the crop kept each frame's centre colour.
        assertEquals(colours, editor.mBitmaps.map { it.centre() })
        root.findViewById<View>(R.id.img_play_gif).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(450, TimeUnit.MILLISECONDS)
        root.findViewById<View>(R.id.gpu_image_view).performClick()
        // Blue is the third frame, the one the first run also reached after 450 ms.
        assertEquals(BLUE, Saved.preview(editor).centre())

        // Seek shows the chosen frame.
        sbFrame.progress = 1
        assertEquals("2", text(editor, R.id.tvCurrentFrame))
        assertEquals(GREEN, Saved.preview(editor).centre())

        // 10 fps and loop: 4 frames give 7, forward then back, 100 ms each.
        sbSpeed.progress = 90
        // Setting progress from code never calls onStopTrackingTouch, so the test calls it, as
        // lifting a finger would.
        editor.onStopTrackingTouch(sbSpeed)
        assertEquals(activity.getString(R.string.number_fps, 10L), text(editor, R.id.tvFPS))
        root.findViewById<View>(R.id.img_loop).performClick()
        // Index 0 with gif here and index 1 with mp4 below select the two outputs, each checked
        // against its own result fragment.
        val saved = Saved.save<GifResultFragment>(activity, editor, 0, "gif")
        assertEquals(File(getAppFolderPath()), saved.parentFile)
        val frames = Saved.gifFrames(saved)
        assertEquals(listOf(RED, GREEN, BLUE, WHITE, BLUE, GREEN, RED), frames.map { it.centre })
        // The delay follows the new 10 fps, not the GIF's own 200 ms.
        assertTrue(frames.all { it.delayMs == 100 })

        // As video: an H.264 MP4 of the 4 frames at the GIF's own 5 fps, then the video result screen.
        editor = open(activity, gif)
        val mp4 = Saved.save<VideoResultFragment>(activity, editor, 1, "mp4")
        val video = Saved.video(mp4)
        assertEquals("h264", video.codec)
        // The fresh editor has loop off, so the video holds the four frames once, in order.
        assertEquals(colours, video.centres)
    }

    @Test
    fun savedFramesFollowTheDirectionInGifAndVideo() {
        val activity = TestHost.start().get()
        val gif = Saved.colourGif("three.gif", RED, GREEN, BLUE)
        var editor = open(activity, gif)
        // Backward reverses the frame order of the saved output.
        editor.requireView().findViewById<View>(R.id.img_backward).performClick()
        val backward = Saved.gifFrames(Saved.save<GifResultFragment>(activity, editor, 0, "gif"))
        assertEquals(listOf(BLUE, GREEN, RED), backward.map { it.centre })
        // A GIF smaller than the preview keeps its own ratio (the dialog offers 128 wide at least).
        assertTrue(backward.all { it.width * 48 == it.height * 64 })

        editor = open(activity, gif)
        editor.requireView().findViewById<View>(R.id.img_loop).performClick()
        val loop = Saved.video(Saved.save<VideoResultFragment>(activity, editor, 1, "mp4"))
        // Looping three frames gives five (0, 1, 2, 1, 0), with no end frame repeated, the same
        // rule as the GIF.
        assertEquals(listOf(RED, GREEN, BLUE, GREEN, RED), loop.centres)
    }
}
