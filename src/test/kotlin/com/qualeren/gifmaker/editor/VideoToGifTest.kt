package com.qualeren.gifmaker.editor

import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.qualeren.gifmaker.R
import com.qualeren.gifmaker.TestHost
import com.qualeren.gifmaker.editor.Saved.BLUE
import com.qualeren.gifmaker.editor.Saved.GREEN
import com.qualeren.gifmaker.editor.Saved.RED
import com.qualeren.gifmaker.editor.Saved.centre
import com.qualeren.gifmaker.ui.activity.MainActivity
import com.qualeren.gifmaker.ui.fragment.GifResultFragment
import com.qualeren.gifmaker.ui.fragment.VideoResultFragment
import com.qualeren.gifmaker.ui.fragment.VideoToGifFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VideoToGifTest {
    private fun open(activity: MainActivity, video: File, start: Long, end: Long): VideoToGifFragment {
        val editor = VideoToGifFragment.instance(video.path, start, end)
        return Saved.open(activity, editor) { editor.mBitmaps }
    }

    @Test
    fun wholeRangeOfLongClipBecomesAtMost100FramesAndSavesAsGifAndVideo() {
        val activity = TestHost.start().get()
        // 12 s at 10 fps is 120 frames: the rate is lowered to 100 / 12 fps, 120 ms a frame.
        val mp4 = TestHost.mp4("clip.mp4", 12, 10)
        var editor = open(activity, mp4, 0, 12_000)
        val count = editor.mBitmaps.size
        assertTrue("$count frames", count in 95..100)
        assertEquals(120L, editor.mTimeToNextFrame)

        val gif = Saved.gifFrames(Saved.save<GifResultFragment>(activity, editor, 0, "gif"))
        assertEquals(count, gif.size)
        assertEquals(listOf(160 to 120), gif.map { it.width to it.height }.distinct())
        assertEquals(listOf(120), gif.map { it.delayMs }.distinct())

        editor = open(activity, mp4, 0, 12_000)
        val video = Saved.video(Saved.save<VideoResultFragment>(activity, editor, 1, "mp4"))
        assertEquals("h264", video.codec)
        // The export size is the clip's; fitting a frame and ffmpeg's even sizes may take a row or two.
        assertEquals(160, video.width)
        assertTrue("${video.height} rows", video.height in 118..120)
        assertEquals(editor.mBitmaps.size, video.centres.size)

        // Crop after playback crops each frame in place (the test pattern's frames all differ).
        editor = open(activity, mp4, 0, 1_000)
        Saved.cropAfterPlayback(editor, editor.mBitmaps, 250)
    }

    @Test
    fun rangeUnder100FramesKeepsItsRateAndTakesOnlyThatRange() {
        val activity = TestHost.start().get()
        // Red for 2 s, green for 3 s, blue for 1 s at 10 fps; 2 s to 5 s is the green part: 30 frames, 100 ms each.
        val mp4 = Saved.colourClip("parts.mp4", 1.0, 10, listOf(RED, RED, GREEN, GREEN, GREEN, BLUE),
            "-c:v", "libx264", "-pix_fmt", "yuv420p")
        val editor = open(activity, mp4, 2_000, 5_000)
        assertTrue("${editor.mBitmaps.size} frames", editor.mBitmaps.size in 30..31)
        assertEquals(100L, editor.mTimeToNextFrame)
        assertEquals(listOf(GREEN), editor.mBitmaps.map { it.centre() }.distinct())
    }

    @Test
    fun clipTallerThanThePreviewSavesAtTheFittedSizeWithItsSticker() {
        val activity = TestHost.start().get()
        // 200×1000 is fitted into the 720×944 preview (188×944) when decoded, and saved at that size.
        val mp4 = TestHost.ffmpeg("tall.mp4", "-f", "lavfi", "-i", "color=c=green:s=200x1000:r=2:d=1",
            "-c:v", "libx264", "-pix_fmt", "yuv420p")
        val editor = open(activity, mp4, 0, 1_000)
        // A sticker, added at the centre, is in every frame of the video.
        val root = editor.requireView()
        root.findViewById<View>(R.id.tool_sticker).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        val page = root.findViewById<ViewPager>(R.id.vpg_sticker).getChildAt(0) as RecyclerView
        page.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        TestHost.waitFor("sticker") { editor.mStickerViews.isNotEmpty() }
        val video = Saved.video(Saved.save<VideoResultFragment>(activity, editor, 1, "mp4"))
        assertEquals(188 to 944, video.width to video.height)
        assertEquals(listOf(RED), video.centres.distinct())
    }
}
