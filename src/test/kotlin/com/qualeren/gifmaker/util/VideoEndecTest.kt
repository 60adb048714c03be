/*
 * Checks that encoding 40 saved red 64 by 48 frames into an MP4 reports progress taken from
 * ffmpeg's frame counts, rising and ending at 40. It then checks that encoding gives the path of a
 * non-empty .mp4 in the app folder. All frames are written with saveTempBitmap before encode is
 * called.
 */
package com.qualeren.gifmaker.util

import android.graphics.Bitmap
import android.graphics.Color
import com.qualeren.gifmaker.TestHost
import com.qualeren.gifmaker.extension.getAppFolderPath
import com.qualeren.gifmaker.extension.saveTempBitmap
import com.qualeren.gifmaker.listener.VideoEndecListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VideoEndecTest {
    @Test
    fun encodeReportsTheFrameNumbersOfFfmpegsProgressLinesThenThePath() {
        val activity = TestHost.start().get()
        val frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        // Frames are numbered from 1, and all 40 exist before encode starts.
        for (i in 1..40) saveTempBitmap(frame, i)
        val progress = mutableListOf<Int>()
        var saved: String? = null
        VideoEndec(activity).encode(10f, Pair(64, 48), 23, object : VideoEndecListener {
            override fun onProgress(frame: Int) { progress.add(frame) }
            override fun onSuccess(path: String?) { saved = path }
            // A failure becomes an assertion error that carries the reported text.
            override fun onFailure(error: String?) = throw AssertionError("encode failed: $error")
        })
        TestHost.waitFor("encoded") { saved != null }
        // ffmpeg's "frame=   40 fps=..." lines, read as numbers up to the last frame.
        assertTrue("$progress", progress.isNotEmpty() && progress == progress.sorted() && progress.all { it in 0..40 })
        assertEquals(40, progress.last())
        assertEquals(File(getAppFolderPath()), File(saved!!).parentFile)
        assertTrue(saved!!.endsWith(".mp4") && File(saved!!).length() > 0)
    }
}
