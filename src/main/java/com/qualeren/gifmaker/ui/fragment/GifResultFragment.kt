/*
 * Shows a finished GIF from the path argument and lets the user pause or resume it, share it to a
 * fixed set of apps or through a chooser, or delete it after confirmation. One GifDrawable built
 * from that path drives every playback action, and each share or delete pauses playback first.
 * Lifecycle callbacks stop the animation on pause and resume and recycle it on destroy.
 */
package com.qualeren.gifmaker.ui.fragment

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.app.AlertDialog

import com.bumptech.glide.Glide
import com.qualeren.gifmaker.R
import com.qualeren.gifmaker.base.BaseFragment
import com.qualeren.gifmaker.extension.beGone
import com.qualeren.gifmaker.extension.beVisible
import com.qualeren.gifmaker.extension.deleteFileInGallery
import com.qualeren.gifmaker.extension.getImageUriFromPath
import com.qualeren.gifmaker.extension.shareFileToOtherApplication

import java.io.File

import pl.droidsonroids.gif.GifDrawable
import pl.droidsonroids.gif.GifImageView

class GifResultFragment : BaseFragment() {
    /**
     * File path read from the arguments; it stays null when no path was given, and then no action
     * buttons get listeners.
     */
    private var path: String? = null
    /**
     * Decoded animation shown in img_gif; the pause and resume helpers assume it is set, which
     * holds for every listener attached in initActionsWithPath.
     */
    private var pathDrawable: GifDrawable? = null

    override fun layout(): Int = R.layout.fragment_gif_result

    companion object {
        /**
         * Passes the path under the "path" key, which onViewCreated reads back.
         */
        fun instance(path: String): GifResultFragment {
            val fragment = GifResultFragment()
            val bundle = Bundle()
            bundle.putString("path", path)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.tv_title).text = getString(R.string.gif)
        requireView().findViewById<AppCompatImageView>(R.id.img_left).setOnClickListener {
            mainActivity.onBackPressed()
        }
        arguments?.getString("path")?.let { _path ->
            path = _path
            // The drawable is built before listeners are attached, because initActionsWithPath
            // relies on it existing.
            pathDrawable = GifDrawable(_path)
            Glide.with(this).load(pathDrawable).into(requireView().findViewById<GifImageView>(R.id.img_gif))
            initActionsWithPath()
        }
    }

    private fun pauseGIFWithPath() {
        // Pausing shows the play overlay; tapping that overlay calls resumeGIFWithPath, which
        // hides it again.
        if (pathDrawable!!.isRunning) {
            pathDrawable!!.stop()
            requireView().findViewById<AppCompatImageView>(R.id.img_play_gif).beVisible()
        }
    }

    private fun resumeGIFWithPath() {
        if (!pathDrawable!!.isRunning) {
            pathDrawable!!.start()
            requireView().findViewById<AppCompatImageView>(R.id.img_play_gif).beGone()
        }
    }

    private fun initActionsWithPath() {
        // Tapping the GIF pauses it, and the overlay button resumes it.
        requireView().findViewById<GifImageView>(R.id.img_gif).setOnClickListener {
            pauseGIFWithPath()
        }
        requireView().findViewById<AppCompatImageView>(R.id.img_play_gif).setOnClickListener {
            resumeGIFWithPath()
        }

        //Facebook
        requireView().findViewById<LinearLayout>(R.id.share_facebook).setOnClickListener {
            // Each share button pauses playback, then targets one app by its package id through
            // shareGIF.
            if (path != null) {
                pauseGIFWithPath()
                shareGIF("com.facebook.katana", path!!)
            }
        }
        //Messenger
        requireView().findViewById<LinearLayout>(R.id.share_messenger).setOnClickListener {
            if (path != null) {
                pauseGIFWithPath()
                shareGIF("com.facebook.orca", path!!)
            }
        }
        //Twitter
        requireView().findViewById<LinearLayout>(R.id.share_twitter).setOnClickListener {
            if (path != null) {
                pauseGIFWithPath()
                shareGIF("com.twitter.android", path!!)
            }
        }
        //Skype
        requireView().findViewById<LinearLayout>(R.id.share_skype).setOnClickListener {
            if (path != null) {
                pauseGIFWithPath()
                shareGIF("com.skype.raider", path!!)
            }
        }
        //WhatsApp
        requireView().findViewById<LinearLayout>(R.id.share_whats_app).setOnClickListener {
            if (path != null) {
                pauseGIFWithPath()
                shareGIF("com.whatsapp", path!!)
            }
        }
        //Snapchat
        requireView().findViewById<LinearLayout>(R.id.share_snapchat).setOnClickListener {
            if (path != null) {
                pauseGIFWithPath()
                shareGIF("com.snapchat.android", path!!)
            }
        }
        //Viber
        requireView().findViewById<LinearLayout>(R.id.share_viber).setOnClickListener {
            if (path != null) {
                pauseGIFWithPath()
                shareGIF("com.viber.voip", path!!)
            }
        }

        // Delete asks for confirmation before touching the file.
        requireView().findViewById<LinearLayout>(R.id.action_delete).setOnClickListener {
            if (path != null) {
                pauseGIFWithPath()
                confirmDelete(path!!)
            }
        }
        //More
        requireView().findViewById<LinearLayout>(R.id.share_more).setOnClickListener {
            if (path != null) {
                pauseGIFWithPath()
                shareGifWithPath(path!!)
            }
        }
    }

    /**
     * Hands the GIF to any app through the system chooser, using a content Uri from
     * getImageUriFromPath with read permission granted.
     */
    private fun shareGifWithPath(path: String) {
        val intent = Intent()
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.action = Intent.ACTION_SEND
        intent.type = "image/gif"
        intent.putExtra(Intent.EXTRA_STREAM, getImageUriFromPath(mainActivity, File(path)))
        try {
            startActivity(Intent.createChooser(intent, "Share via"))
        } catch (ex: ActivityNotFoundException) {
            // Reached when no activity can handle the chooser intent.
            showToast("Application not available")
        }
    }

    private fun confirmDelete(path: String) {
        AlertDialog.Builder(mainActivity)
                .setMessage("Delete?")
                .setPositiveButton("Yes") { _, _ ->
                    val file = File(path)
                    // The gallery entry is removed and the screen closed only when the file exists
                    // and its deletion succeeds; otherwise the dialog just dismisses.
                    if (file.exists()) {
                        if (file.delete()) {
                            deleteFileInGallery(mainActivity, file)
                            mainActivity.onBackPressed()
                        }
                    }
                }
                .setNegativeButton("No", null)
                .show()
    }

    private fun shareGIF(applicationID: String, path: String) {
        // Unlike shareGifWithPath, this passes a file Uri built straight from the path.
        shareFileToOtherApplication(mainActivity, applicationID, Uri.fromFile(File(path)), "image/gif")
    }

    override fun onPause() {
        super.onPause()
        // Guarded because pathDrawable stays null when no path argument was given.
        if (pathDrawable != null) pauseGIFWithPath()
    }

    override fun onResume() {
        super.onResume()
        // Stops the animation without showing the play overlay, so the GIF is still when the
        // screen comes back.
        pathDrawable?.stop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the drawable's native decoding memory; it cannot be drawn after this.
        pathDrawable?.recycle()
    }
}
