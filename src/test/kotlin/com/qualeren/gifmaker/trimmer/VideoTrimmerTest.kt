/*
 * Drives the video trimmer screen through its real fragments. The first test opens it on a
 * 4-second MP4, checks the player, the time labels and the thumbnail strip, and leaves with back.
 * It then reopens the trimmer, sets a range with the two seek bars and checks that Next hands the
 * path and the start and end in milliseconds to the video-to-GIF screen. The second test starts
 * from the camera button: a storage permission request comes before the capture intent, and the
 * content URI the camera returns decides which path the trimmer opens on. TestHost starts the
 * activity, makes the media files and runs the main looper.
 */
package com.qualeren.gifmaker.trimmer

import android.Manifest
import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Color
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.VideoView
import androidx.recyclerview.widget.RecyclerView
import com.qualeren.gifmaker.R
import com.qualeren.gifmaker.TestHost
import com.qualeren.gifmaker.TestHost.top
import com.qualeren.gifmaker.ui.fragment.VideoToGifFragment
import com.qualeren.gifmaker.ui.fragment.VideoTrimmerFragment
import host.MediaStoreProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VideoTrimmerTest {
    @Test
    fun trimmerShowsVideoAndThumbnailsPassesRangeToVideoToGifAndBackLeaves() {
        val activity = TestHost.start().get()
        val video = TestHost.mp4("DCIM/clip.mp4", 4)
        // Each call adds a new trimmer fragment on the video, lets the main looper attach it and
        // returns its view; it is called twice because back removes the first one.
        fun open(): View {
            val name = VideoTrimmerFragment::class.java.name
            activity.addFragmentGrowIn(VideoTrimmerFragment.instance(video.path), name, name)
            TestHost.idle()
            return activity.top<VideoTrimmerFragment>()!!.requireView()
        }
        var trimmer = open()
        val player = trimmer.findViewById<VideoView>(R.id.video_loader)
        // The VideoView is given the plain file path as its URI string, not a content URI.
        assertEquals(video.path, shadowOf(player).videoURIString)
        // Robolectric does not prepare media by itself, so the prepared callback is fired by hand,
        // with no MediaPlayer, and playback is expected to start from it.
        shadowOf(player).onPreparedListener.onPrepared(null)
        assertTrue(player.isPlaying)
        assertEquals("00:00", trimmer.findViewById<TextView>(R.id.tv_start_time).text)
        // Before any range is chosen, the end label shows the whole length of the clip, 4 seconds.
        assertEquals("00:04", trimmer.findViewById<TextView>(R.id.tv_end_time).text)
        // Light on the trimmer's black, so they can be read.
        assertEquals(Color.WHITE, trimmer.findViewById<TextView>(R.id.tv_start_time).currentTextColor)
        val thumbs = trimmer.findViewById<RecyclerView>(R.id.video_frames_recyclerView)
        // Thumbnails arrive asynchronously: first the adapter must reach 10 items, then at least
        // one row must be laid out before its image can be read.
        TestHost.waitFor("thumbnails") { thumbs.adapter!!.itemCount == 10 }
        TestHost.waitFor("thumbnails laid out") { thumbs.childCount > 0 }
        assertNotNull(thumbs.getChildAt(0).findViewById<ImageView>(R.id.img_thumb).drawable)
        trimmer.findViewById<View>(R.id.tv_back).performClick()
        TestHost.idle()
        assertNull(activity.top<VideoTrimmerFragment>())

        trimmer = open()
        val start = trimmer.findViewById<SeekBar>(R.id.sb_start)
        val end = trimmer.findViewById<SeekBar>(R.id.sb_end)
        // Seek bar progress is in milliseconds, so 3000 on the end bar reads as 00:03 below.
        end.progress = 3000
        // The start stays below the end.
        start.progress = 3500
        // Asking for 3500 against an end of 3000 is pulled back to one millisecond under the end,
        // 2999.
        assertEquals(2999, start.progress)
        start.progress = 1000
        assertEquals("00:01", trimmer.findViewById<TextView>(R.id.tv_start_time).text)
        assertEquals("00:03", trimmer.findViewById<TextView>(R.id.tv_end_time).text)
        // Next replaces the trimmer with the video-to-GIF screen, whose arguments carry the range
        // as longs.
        trimmer.findViewById<View>(R.id.tv_next).performClick()
        TestHost.idle()
        assertNull(activity.top<VideoTrimmerFragment>())
        val arguments = activity.top<VideoToGifFragment>()!!.requireArguments()
        assertEquals(video.path, arguments.getString("path"))
        assertEquals(1000L, arguments.getLong("start"))
        assertEquals(3000L, arguments.getLong("end"))
    }

    @Test
    fun cameraAsksForStorageThenCapturesAndOpensTrimmerOnTheCapturedVideo() {
        // Storage is not granted at start, so the camera button has to ask for it first.
        val activity = TestHost.start(grant = false).get()
        val capture = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
        // The capture intent gets a resolving activity so the app finds a camera to start; the
        // package and class names are arbitrary.
        shadowOf(activity.packageManager).addResolveInfoForIntent(capture, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "camera"; name = "camera.Record" }
        })
        activity.findViewById<View>(R.id.nav_camera).performClick()
        TestHost.idle()
        // Not the camera yet: the permission request comes first.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
            shadowOf(activity).peekNextStartedActivityForResult().intent.action)
        assertTrue(Manifest.permission.WRITE_EXTERNAL_STORAGE in
            shadowOf(activity).lastRequestedPermission.requestedPermissions)
        // Granting lets the held camera launch go ahead, so the next started activity is the
        // capture intent.
        TestHost.answerPermissions(activity, true)
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, started.intent.action)

        // A video the media store has not indexed yet: no row, so no path, and the trimmer opens on nothing.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
            Intent().setData(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 999)))
        TestHost.idle()
        // With no matching media row, the path argument is the empty string rather than null.
        assertEquals("", activity.top<VideoTrimmerFragment>()!!.requireArguments().getString("path"))
        // Back removes that trimmer so the next result is checked on a fresh one.
        activity.onBackPressed()
        TestHost.idle()

        // The camera app saves the video, which the media store indexes.
        val video = TestHost.mp4("DCIM/Camera/VID_1.mp4", 2)
        // index adds a media row for the file and returns its content URI, which the app resolves
        // back to the same path.
        val uri = MediaStoreProvider.index(TestHost.app, video.path)
        // The same capture intent is answered again, now with a URI that has a row.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        TestHost.idle()
        assertEquals(video.path, activity.top<VideoTrimmerFragment>()!!.requireArguments().getString("path"))
    }
}
