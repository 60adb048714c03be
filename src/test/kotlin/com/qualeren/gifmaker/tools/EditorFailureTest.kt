/*
 * Robolectric tests that push the editors into failure: a corrupt GIF, photos whose file is
 * missing, a video encode while ffmpeg is busy, and a temp folder that cannot hold frames.
 * `assertErrorCountdownAndLeave` samples the loading dialog's message on every poll until the
 * editor fragment is removed. It requires "Something went wrong!" followed by the two countdown
 * texts, with no spinner animation from the error on. It also requires the dialog to be closed and
 * the back stack to be empty. The ffmpeg cases need real `mkfifo` and ffmpeg processes on the host
 * running the tests.
 */
package com.qualeren.gifmaker.tools

import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler
import com.github.hiteshsondhi88.libffmpeg.FFmpeg
import com.qualeren.gifmaker.R
import com.qualeren.gifmaker.TestHost
import com.qualeren.gifmaker.extension.getTempFolderPath
import com.qualeren.gifmaker.model.Gif
import com.qualeren.gifmaker.model.Photo
import com.qualeren.gifmaker.ui.activity.MainActivity
import com.qualeren.gifmaker.ui.dialog.LoadingDialog
import com.qualeren.gifmaker.ui.dialog.SaveDialog
import com.qualeren.gifmaker.ui.fragment.GifEditorFragment
import com.qualeren.gifmaker.ui.fragment.PhotoToGifFragment
import com.qualeren.gifmaker.util.SettingsPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.FileOutputStream

/** Each failure shows "Something went wrong!" in the loading dialog, counts down and leaves the editor. */
@RunWith(RobolectricTestRunner::class)
class EditorFailureTest {

    private fun <T : Fragment> add(activity: MainActivity, fragment: T): T {
        activity.addFragmentGrowIn(fragment, fragment.javaClass.name, fragment.javaClass.name)
        // `TestHost.idle` is used here instead of `Screens.settle`.
        TestHost.idle()
        return fragment
    }

    /**
     * The editor gets only the GIF path and a null second argument.
     */
    private fun gifEditor(activity: MainActivity, gif: File) = add(activity, GifEditorFragment.instance(Gif(path = gif.path), null))

    /**
     * Runs the looper until [editor] has left, and checks the dialog's texts on the way, that the spinner no longer
     * turns (and so is not drawn) under them, and that the dialog is closed.
     */
    private fun assertErrorCountdownAndLeave(activity: MainActivity, editor: Fragment, dialog: LoadingDialog) {
        val texts = mutableListOf<String>()
        val spinningUnder = mutableSetOf<String>()
        TestHost.waitFor("${editor.javaClass.simpleName} to leave", 90) {
            dialog.view?.let { view ->
                val text = view.findViewById<TextView>(R.id.tv_message).text.toString()
                // Only changes are recorded, so `texts` is the sequence of distinct consecutive
                // messages.
                if (texts.lastOrNull() != text) texts.add(text)
                // Any message seen while the progress image still has an animation is noted as
                // spinning.
                if (view.findViewById<View>(R.id.img_progress).animation != null) spinningUnder.add(text)
            }
            !editor.isAdded
        }
        val error = texts.indexOf("Something went wrong!")
        // The countdown texts must appear after the error, though their order among themselves is
        // not checked.
        assertTrue("$texts", error >= 0 && texts.drop(error + 1).containsAll(listOf("Exit in 2s!", "Exit in 1s!")))
        // From the error message on, none of the texts may have been seen with the spinner
        // turning.
        assertTrue("spinning under $spinningUnder", texts.drop(error).none { it in spinningUnder })
        assertFalse(dialog.isAdded)
        // An empty back stack shows the editor's entry was popped and not merely hidden.
        assertEquals(0, activity.supportFragmentManager.backStackEntryCount)
    }

    @Test
    fun decodeFailureNoFramesAndEncodeFailureEachShowTheErrorCountDownAndLeave() {
        val activity = TestHost.start().get()

        // A corrupt GIF in the GIF editor.
        val corrupt = TestHost.storage("corrupt.gif").apply { writeBytes("GIF89a".toByteArray() + ByteArray(64) { 7 }) }
        val broken = gifEditor(activity, corrupt)
        assertErrorCountdownAndLeave(activity, broken, broken.mLoadingDialog)

        // Photos that give no frame (the file is gone).
        val photos = add(activity, PhotoToGifFragment.instance(arrayListOf(Photo(path = TestHost.storage("gone.jpg").path))))
        assertErrorCountdownAndLeave(activity, photos, photos.mLoadingDialog)

        // Saving as video while ffmpeg is still busy with another command: the encode fails.
        val gif = TestHost.ffmpeg("two.gif", "-f", "lavfi", "-i", "color=c=gray:size=160x120:rate=5", "-frames:v", "2",
            index = false)
        val editor = gifEditor(activity, gif)
        // Saving needs both decoded frames and a loaded ffmpeg, so both are awaited.
        TestHost.waitFor("frames and ffmpeg") { editor.mBitmaps.size == 2 && SettingsPrefs.ffmpegSupported }
        val fifo = TestHost.storage("busy.fifo")
        // `mkfifo` creates a named pipe, and exit code 0 asserts that it worked.
        assertEquals(0, ProcessBuilder("mkfifo", fifo.path).start().waitFor())
        var busy = true
        // This command reads from the pipe and blocks until a writer opens and closes it, so the
        // FFmpeg instance stays busy while the editor tries to encode.
        FFmpeg.getInstance(activity).execute(arrayOf("-f", "rawvideo", "-s", "16x16", "-pix_fmt", "gray", "-i", fifo.path,
            "-f", "null", "-"), object : ExecuteBinaryResponseHandler() {
            override fun onFinish() {
                busy = false
            }
        })
        // The right toolbar button opens SaveDialog, taken below as the latest dialog.
        editor.requireView().findViewById<View>(R.id.img_right).performClick()
        TestHost.idle()
        val save = ShadowDialog.getLatestDialog() as SaveDialog
        save.findViewById<View>(R.id.rp_type_video).performClick()
        save.findViewById<View>(R.id.tv_save).performClick()
        assertErrorCountdownAndLeave(activity, editor, editor.mLoadingDialog)
        // Opening the pipe for writing and closing it gives the reader end of input, so the
        // blocked command finishes and `busy` turns false before the test ends.
        FileOutputStream(fifo).close()
        TestHost.waitFor("the other ffmpeg command") { !busy }
    }

    @Test
    fun videoFramesThatCannotBeWrittenShowTheErrorAndLeave() {
        val activity = TestHost.start().get()
        val gif = TestHost.ffmpeg("two.gif", "-f", "lavfi", "-i", "color=c=gray:size=160x120:rate=5", "-frames:v", "2",
            index = false)
        val editor = gifEditor(activity, gif)
        TestHost.waitFor("frames and ffmpeg") { editor.mBitmaps.size == 2 && SettingsPrefs.ffmpegSupported }
        // A file where the temp folder goes: no frame can be written there.
        File(getTempFolderPath()).apply { deleteRecursively(); writeText("") }
        editor.requireView().findViewById<View>(R.id.img_right).performClick()
        TestHost.idle()
        val save = ShadowDialog.getLatestDialog() as SaveDialog
        save.findViewById<View>(R.id.rp_type_video).performClick()
        save.findViewById<View>(R.id.tv_save).performClick()
        assertErrorCountdownAndLeave(activity, editor, editor.mLoadingDialog)
    }
}
