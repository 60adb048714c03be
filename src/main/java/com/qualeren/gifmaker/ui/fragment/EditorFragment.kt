/*
 * Shows three cards that open a media picker for images, GIFs or videos, plus a native ad slot.
 * Each tap first checks storage write permission: if it is held, the matching picker opens
 * straight away. Otherwise read and write storage permissions are requested under a request code
 * tied to that card. When a grant comes back, onRequestPermissionsResult maps the code to the same
 * picker type, opens it and sends a local "permission_granted" broadcast.
 */
package com.qualeren.gifmaker.ui.fragment

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.qualeren.gifmaker.R
import com.qualeren.gifmaker.ad.AdsUtil
import com.qualeren.gifmaker.base.BaseFragment

class EditorFragment : BaseFragment() {

    /**
     * Each request code stands for one picker type, so the permission result can reopen the picker
     * the user tapped.
     */
    companion object {
        const val RC_PERMISSION_STORAGE_PHOTOS = 781
        const val RC_PERMISSION_STORAGE_GIFS = 782
        const val RC_PERMISSION_STORAGE_VIDEOS = 783
    }

    override fun layout(): Int {
        return R.layout.fragment_editor
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // requireView() throws until the view exists, so the click listeners can only be wired
        // here or later.
        initActions()

        AdsUtil.showNativeEditorFrag(requireView().findViewById<View>(R.id.ad_native))
    }

    private fun initActions() {
        requireView().findViewById<CardView>(R.id.cv_photo_to_gif).setOnClickListener {
            if (isAllowAccessStorage()) {
                showMediaPickerFragment(MediaPickerFragment.TYPE_IMAGE)
            } else {
                requestExternalStoragePermission(RC_PERMISSION_STORAGE_PHOTOS)
            }
        }

        requireView().findViewById<CardView>(R.id.cv_gif_editor).setOnClickListener {
            if (isAllowAccessStorage()) {
                showMediaPickerFragment(MediaPickerFragment.TYPE_GIF)
            } else {
                requestExternalStoragePermission(RC_PERMISSION_STORAGE_GIFS)
            }
        }

        requireView().findViewById<CardView>(R.id.cv_video_to_gif).setOnClickListener {
            if (isAllowAccessStorage()) {
                showMediaPickerFragment(MediaPickerFragment.TYPE_VIDEO)
            } else {
                requestExternalStoragePermission(RC_PERMISSION_STORAGE_VIDEOS)
            }
        }
    }

    /**
     * Only WRITE_EXTERNAL_STORAGE is checked here, although the request below asks for READ and
     * WRITE together.
     */
    private fun isAllowAccessStorage(): Boolean {
        return ContextCompat.checkSelfPermission(
            mainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun requestExternalStoragePermission(requestResultCode: Int) {
        requestPermissions(
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
            requestResultCode
        )
    }

    /**
     * Sent only after a grant arrives through the permission dialog, never when permission was
     * already held at tap time.
     */
    private fun sendPermissionGrantedBroadcast() {
        val intent = Intent("permission_granted")
        LocalBroadcastManager.getInstance(mainActivity).sendBroadcast(intent)
    }

    /**
     * The picker's class name is passed for both string arguments of addFragmentGrowIn.
     */
    private fun showMediaPickerFragment(type: Int) {
        mainActivity.addFragmentGrowIn(
            MediaPickerFragment.instance(type), MediaPickerFragment::class.java.name, MediaPickerFragment::class.java.name
        )
    }

    /**
     * An empty grantResults, which can happen when the request is interrupted, or a denial matches
     * no branch below and does nothing. An unknown request code also leaves everything unchanged.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            RC_PERMISSION_STORAGE_PHOTOS -> {
                // grantResults follows the order of the requested array, so index 0 holds the
                // READ_EXTERNAL_STORAGE result.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // This repeats showMediaPickerFragment(TYPE_IMAGE), and the same pattern
                    // follows for GIFs and videos.
                    mainActivity.addFragmentGrowIn(
                        MediaPickerFragment.instance(MediaPickerFragment.TYPE_IMAGE), MediaPickerFragment::class.java.name,
                        MediaPickerFragment::class.java.name
                    )
                    sendPermissionGrantedBroadcast()
                }
            }
            RC_PERMISSION_STORAGE_GIFS -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mainActivity.addFragmentGrowIn(
                        MediaPickerFragment.instance(MediaPickerFragment.TYPE_GIF), MediaPickerFragment::class.java.name,
                        MediaPickerFragment::class.java.name
                    )
                    sendPermissionGrantedBroadcast()

                }
            }
            RC_PERMISSION_STORAGE_VIDEOS -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mainActivity.addFragmentGrowIn(
                        MediaPickerFragment.instance(MediaPickerFragment.TYPE_VIDEO), MediaPickerFragment::class.java.name,
                        MediaPickerFragment::class.java.name
                    )
                    sendPermissionGrantedBroadcast()
                }
            }
        }
    }
}
