/*
 * Checks that each of the three editor cards on the main screen starts a storage permission
 * request instead of opening the picker, asks again after a denial, and opens the media picker
 * with the card's index as its type only once granted. The My GIF page is shown first so that its
 * permission-denied message exists and can be watched going from visible to gone when a grant
 * arrives.
 */
package com.qualeren.gifmaker.ui

import android.Manifest
import android.view.View
import com.qualeren.gifmaker.R
import com.qualeren.gifmaker.TestHost
import com.qualeren.gifmaker.TestHost.top
import com.qualeren.gifmaker.ui.fragment.MediaPickerFragment
import com.qualeren.gifmaker.ui.fragment.MyGifFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EditorCardsTest {
    @Test
    fun eachCardAsksForStorageThenOpensItsPickerOnlyWhenGranted() {
        val activity = TestHost.start(grant = false).get()
        // My GIF, once shown, waits for the grant with its Allow message.
        activity.findViewById<View>(R.id.nav_my_gif).performClick()
        TestHost.idle()
        val denied = activity.top<MyGifFragment>()!!.requireView().findViewById<View>(R.id.tv_permission_denied)
        activity.findViewById<View>(R.id.nav_editor).performClick()
        TestHost.idle()

        // A card's position in this list is the picker type it is expected to pass.
        val cards = listOf(R.id.cv_photo_to_gif, R.id.cv_gif_editor, R.id.cv_video_to_gif)
        for ((type, card) in cards.withIndex()) {
            // Permission is revoked at the start of each round, otherwise the previous grant would
            // open the picker with no request.
            shadowOf(TestHost.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            assertEquals(View.VISIBLE, denied.visibility)
            // The first pass denies and must be asked again on the next click; only the second
            // pass grants.
            for (granted in listOf(false, true)) {
                activity.findViewById<View>(card).performClick()
                TestHost.idle()
                assertNull(activity.top<MediaPickerFragment>())
                assertTrue(Manifest.permission.WRITE_EXTERNAL_STORAGE in
                    shadowOf(activity).lastRequestedPermission.requestedPermissions)
                TestHost.answerPermissions(activity, granted)
            }
            // Only the grant opens the picker, of the card's type, and My GIF hears of it.
            assertEquals(type, activity.top<MediaPickerFragment>()!!.requireArguments().getInt("type"))
            assertEquals(View.GONE, denied.visibility)
            activity.onBackPressed()
            TestHost.idle()
            assertNull(activity.top<MediaPickerFragment>())
            // The message is made visible again by hand so the next grant is seen hiding it
            // afresh.
            denied.visibility = View.VISIBLE
        }
    }
}
