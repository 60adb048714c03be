package com.qualeren.gifmaker

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Environment
import android.os.Looper
import androidx.fragment.app.Fragment
import com.qualeren.gifmaker.ui.activity.MainActivity
import com.qualeren.gifmaker.util.SettingsPrefs
import host.MediaStoreProvider
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit

/** What the tests share: the host parts, waiting on the main looper, and input files made for them. */
object TestHost {
    val app: Application get() = RuntimeEnvironment.getApplication()

    fun grantStorage() = shadowOf(app).grantPermissions(
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
    )

    /**
     * Registers the media store stand-in, grants storage and starts MainActivity. The library
     * setting points at this machine unless a test has pointed it at its own library server.
     */
    fun start(grant: Boolean = true): ActivityController<MainActivity> {
        MediaStoreProvider.install()
        if (!SettingsPrefs.libraryUrl.startsWith("http://127.0.0.1")) {
            SettingsPrefs.libraryUrl = "http://127.0.0.1:9/GifMaker/gif"
        }
        if (grant) grantStorage()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return controller
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper, with its delayed tasks, until the condition holds. */
    fun waitFor(what: String, seconds: Long = 60, condition: () -> Boolean) {
        val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.nanoTime() < end)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
        }
    }

    inline fun <reified T : Fragment> MainActivity.top(): T? =
        supportFragmentManager.fragments.filterIsInstance<T>().lastOrNull()

    fun storage(name: String): File =
        File(Environment.getExternalStorageDirectory(), name).apply { parentFile!!.mkdirs() }

    /** A JPEG of one colour, indexed in the media store. */
    fun photo(name: String, color: Int, width: Int = 80, height: Int = 60): File {
        val file = storage(name)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(color)
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        MediaStoreProvider.index(app, file.path)
        return file
    }

    /** Runs Debian's ffmpeg to make an input file (a GIF or an MP4 of a test pattern). */
    fun ffmpeg(name: String, vararg args: String, index: Boolean = true): File {
        val file = storage(name)
        val process = ProcessBuilder(listOf("ffmpeg", "-y", "-v", "error") + args + file.path)
            .redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        assertTrue("ffmpeg failed: $output", process.waitFor() == 0)
        if (index) MediaStoreProvider.index(app, file.path)
        return file
    }

    /** An animated GIF of [frames] frames at [fps]. */
    fun gif(name: String, frames: Int, fps: Int = 5, size: String = "64x48"): File =
        ffmpeg(name, "-f", "lavfi", "-i", "testsrc=size=$size:rate=$fps", "-frames:v", "$frames")

    /** An H.264 MP4 of [seconds] s at [fps]. */
    fun mp4(name: String, seconds: Int, fps: Int = 10, size: String = "160x120"): File =
        ffmpeg(name, "-f", "lavfi", "-i", "testsrc=size=$size:rate=$fps", "-t", "$seconds",
            "-c:v", "libx264", "-pix_fmt", "yuv420p")

    /**
     * Answers the activity's latest permission request as the system does, through its activity result (so the
     * activity may ask again), granting the permissions first when [granted]. Takes the started-for-result queue.
     */
    fun answerPermissions(activity: Activity, granted: Boolean) {
        val request = generateSequence { shadowOf(activity).nextStartedActivityForResult }
            .last { it.intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS }
        val names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        if (granted) shadowOf(app).grantPermissions(*names)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { result }))
        idle()
    }
}
