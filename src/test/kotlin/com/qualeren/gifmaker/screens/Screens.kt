package com.qualeren.gifmaker.screens

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.qualeren.gifmaker.TestHost
import com.qualeren.gifmaker.ui.activity.MainActivity
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/** What the screen tests share: bottom-bar pages, dialogs, started intents and media store rows. */
object Screens {
    /** Runs the main looper for [ms] of clock time, so layout passes and short delays run. */
    fun settle(ms: Long = 300) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun MainActivity.page(nav: Int) {
        findViewById<View>(nav).performClick()
        settle()
    }

    fun RecyclerView.item(position: Int): View {
        settle()
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Taps Yes/OK on the latest alert. */
    fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
    }

    fun nextStarted(): Intent? = shadowOf(TestHost.app).nextStartedActivity

    /** The intent a chooser started with [nextStarted] wraps. */
    fun chosen(): Intent {
        val chooser = nextStarted()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    fun indexed(file: File): Boolean =
        TestHost.app.contentResolver.query(
            MediaStore.Files.getContentUri("external"), null, MediaStore.MediaColumns.DATA + "=?", arrayOf(file.path), null
        )!!.use { it.count > 0 }
}
