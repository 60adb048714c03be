/*
 * Robolectric tests of the update dialog MainActivity may show on start. It is driven by the
 * update values in FlurryPrefs: title, message, action, link and mode, plus ad fields for target,
 * limit and frequency. `open` starts a new activity and returns the one UpdateDialog that appeared
 * during that start, or null. Plain update prompts are checked in modes 1 and 2. Ad prompts are
 * checked against open count, limit, frequency and whether the target package is installed.
 */
package com.qualeren.gifmaker.screens

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.view.View
import android.widget.TextView
import com.qualeren.gifmaker.R
import com.qualeren.gifmaker.TestHost
import com.qualeren.gifmaker.ad.FlurryPrefs
import com.qualeren.gifmaker.screens.Screens.nextStarted
import com.qualeren.gifmaker.ui.dialog.UpdateDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class UpdateDialogTest {
    private fun shown() = ShadowDialog.getShownDialogs().filterIsInstance<UpdateDialog>()

    /** Starts MainActivity and returns the update dialog it showed, if any. */
    private fun open(): UpdateDialog? {
        // `shown()` includes dialogs from earlier starts, so the count before starting marks where
        // the new ones begin.
        val before = shown().size
        TestHost.start()
        // Returns null both when no dialog appeared and when more than one did.
        return shown().drop(before).singleOrNull()
    }

    private fun UpdateDialog.view(id: Int) = findViewById<TextView>(id)

    @Test
    fun remoteConfigShowsUpdateWhoseActionOpensTheLinkAndModeTwoCannotBeDismissed() {
        FlurryPrefs.updateIsAd = 0
        FlurryPrefs.updateMode = 1
        FlurryPrefs.updateTitle = "New version"
        FlurryPrefs.updateMessage = "Faster GIFs"
        FlurryPrefs.updateActionTitle = "Get it"
        FlurryPrefs.updateLink = "https://example.com/gifmaker"
        var dialog = open()!!
        // The dialog spans the screen, so the action button is whole.
        Screens.settle()
        // The window's decor view must be as wide as the display.
        assertEquals(TestHost.app.resources.displayMetrics.widthPixels, dialog.window!!.decorView.width)
        val ok = dialog.view(R.id.btn_ok)
        // The action button must fit its text plus padding, so the label is not clipped.
        assertTrue(ok.width >= ok.paint.measureText("Get it") + ok.totalPaddingLeft + ok.totalPaddingRight)
        assertEquals("New version", dialog.view(R.id.tv_title).text.toString())
        assertEquals("Faster GIFs", dialog.view(R.id.tv_message).text.toString())
        assertEquals("Get it", dialog.view(R.id.btn_ok).text.toString())
        // The time reads as two-digit hours and minutes with AM or PM, in either case.
        assertTrue(Regex("\\d\\d:\\d\\d [AP]M", RegexOption.IGNORE_CASE).matches(dialog.view(R.id.tv_time).text))
        // The ads label shows only for ad prompts, and this one has `updateIsAd` 0.
        assertEquals(View.GONE, dialog.view(R.id.tv_ads).visibility)
        assertEquals(View.VISIBLE, dialog.view(R.id.btn_cancel).visibility)
        dialog.view(R.id.btn_ok).performClick()
        val view = nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(Uri.parse("https://example.com/gifmaker"), view.data)
        // Tapping the action both opens the link and closes the dialog.
        assertFalse(dialog.isShowing)

        // Mode 2 has no Cancel and ignores Back; a store link opens the store app.
        FlurryPrefs.updateMode = 2
        FlurryPrefs.updateLink = "https://play.google.com/store/apps/details?id=com.example.next"
        dialog = open()!!
        assertEquals(View.GONE, dialog.view(R.id.btn_cancel).visibility)
        // In mode 2, Back leaves the dialog showing.
        dialog.onBackPressed()
        assertTrue(dialog.isShowing)
        dialog.view(R.id.btn_ok).performClick()
        // A web store link is opened as a market URI with the same details query.
        assertEquals(Uri.parse("market://details?id=com.example.next"), nextStarted()!!.data)
    }

    @Test
    fun adPromptShowsAfterFirstOpenUnderLimitByFrequencyWhileTargetIsNotInstalled() {
        FlurryPrefs.updateIsAd = 1
        FlurryPrefs.updateMode = 1
        FlurryPrefs.targetID = "com.example.target"
        FlurryPrefs.adsLimit = 1
        FlurryPrefs.adsFrequency = 100
        // No ad prompt on the first start; the second start shows it with the ads label; the third
        // is blocked because the limit of 1 is used up.
        assertEquals(null, open())
        assertEquals(View.VISIBLE, open()!!.view(R.id.tv_ads).visibility)
        assertEquals("limit of 1 reached", null, open())

        FlurryPrefs.adsLimit = 2
        FlurryPrefs.adsFrequency = 0
        // Frequency 0 shows nothing even though the limit of 2 still has room.
        assertEquals("frequency 0", null, open())

        FlurryPrefs.adsFrequency = 100
        val packages = shadowOf(TestHost.app.packageManager)
        packages.installPackage(PackageInfo().apply {
            packageName = "com.example.target"
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.target" }
        })
        // An installed target suppresses the prompt, and removing the package lets the next start
        // show it again.
        assertEquals("target installed", null, open())
        packages.removePackage("com.example.target")
        assertTrue(open()!!.isShowing)
    }
}
