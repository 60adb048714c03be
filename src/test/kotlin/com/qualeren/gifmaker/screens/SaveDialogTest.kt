/*
 * Robolectric tests of SaveDialog, the export dialog the editors show. The defaults come from
 * SettingsPrefs qualities and from the resolution and speed set after `show`. The resolution
 * slider keeps the aspect ratio, and Save passes a SaveConfig to the callback and closes, while
 * Cancel closes without calling it. The video option is hidden whenever ffmpeg is unsupported.
 */
package com.qualeren.gifmaker.screens

import android.view.View
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.TextView
import com.qualeren.gifmaker.R
import com.qualeren.gifmaker.TestHost
import com.qualeren.gifmaker.model.SaveConfig
import com.qualeren.gifmaker.ui.dialog.SaveDialog
import com.qualeren.gifmaker.util.SettingsPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SaveDialogTest {
    /**
     * Stays null until the dialog's callback runs, so null after Cancel proves nothing was saved.
     */
    private var saved: SaveConfig? = null

    /** Opens the dialog the way the editors do: for a 480 × 270 export at 200 ms a frame. */
    private fun open(): SaveDialog {
        // Each call builds the dialog on a freshly started activity.
        val dialog = SaveDialog(TestHost.start().get()) { saved = it }
        dialog.show()
        dialog.setResolution(480, 270)
        dialog.setSpeed(200)
        return dialog
    }

    private fun SaveDialog.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun SaveDialog.checked(id: Int) = findViewById<RadioButton>(id).isChecked

    @Test
    fun savesTypeQualityAndResolutionCancelDiscards() {
        SettingsPrefs.gifQuality = SettingsPrefs.QUALITY_HIGH
        SettingsPrefs.videoQuality = SettingsPrefs.QUALITY_LOW
        // The video option depends on `ffmpegSupported`, which turns true only once ffmpeg has
        // loaded.
        TestHost.waitFor("ffmpeg loaded") { SettingsPrefs.ffmpegSupported }

        // Defaults: GIF at the GIF quality of Settings, the full export size, the speed in fps.
        var dialog = open()
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.rp_type_video).visibility)
        assertTrue(dialog.checked(R.id.rb_type_gif) && dialog.checked(R.id.rb_quality_high))
        assertEquals("480 x 270", dialog.text(R.id.tv_resolution))
        // 200 ms per frame is 1000 / 200 = 5 frames per second.
        assertEquals("5 fps", dialog.text(R.id.tv_speed))
        dialog.findViewById<View>(R.id.tv_save).performClick()
        assertEquals(SaveConfig(0, 1, 480, 270), saved)
        assertFalse(dialog.isShowing)

        // Video takes the video quality of Settings; the slider steps from 128 keeping the ratio, in even numbers.
        dialog = open()
        dialog.findViewById<View>(R.id.rp_type_video).performClick()
        assertTrue(dialog.checked(R.id.rb_quality_low))
        val slider = dialog.findViewById<SeekBar>(R.id.sb_resolution)
        // Width steps by 4 from 128: 128 + 88 × 4 = 480, the full export width.
        assertEquals(88, slider.max)
        slider.progress = 0
        // Progress 0 gives width 128 and height 128 × 270 / 480 = 72.
        assertEquals("128 x 72", dialog.text(R.id.tv_resolution))
        slider.progress = 10
        // Progress 10 gives 128 + 10 × 4 = 168 wide; 168 × 270 / 480 = 94.5, shown as the even 94.
        assertEquals("168 x 94", dialog.text(R.id.tv_resolution))
        dialog.findViewById<View>(R.id.rb_quality_medium).performClick()
        dialog.findViewById<View>(R.id.tv_save).performClick()
        assertEquals(SaveConfig(1, 23, 168, 94), saved)

        // Without ffmpeg there is no video; Cancel discards.
        saved = null
        // Turning ffmpeg support off must hide the video type on the next dialog opened.
        SettingsPrefs.ffmpegSupported = false
        dialog = open()
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.rp_type_video).visibility)
        dialog.findViewById<View>(R.id.tv_cancel).performClick()
        assertFalse(dialog.isShowing)
        assertNull(saved)
    }
}
