/*
 * Plays a saved video from a file path and offers sharing and deletion for it. The path arrives
 * through the argument bundle built by instance, is read in onViewCreated and kept in path, which
 * every action button reads. A single play overlay image tracks state: pauseVideo and the end of
 * playback show it, and resumeVideo hides it. The lifecycle calls pause and resume, so the video
 * stops when the screen leaves the foreground and starts again when it returns. Each share or
 * delete tap pauses playback first.
 */
package com.qualeren.gifmaker.ui.fragment

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.VideoView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView

import com.qualeren.gifmaker.R
import com.qualeren.gifmaker.base.BaseFragment
import com.qualeren.gifmaker.extension.beGone
import com.qualeren.gifmaker.extension.beVisible
import com.qualeren.gifmaker.extension.deleteFileInGallery
import com.qualeren.gifmaker.extension.getVideoUriFromPath
import com.qualeren.gifmaker.extension.shareFileToOtherApplication

import java.io.File

class VideoResultFragment : BaseFragment() {

    /**
     * Null until onViewCreated reads the "path" argument; it stays null when the fragment is built
     * without instance, and then no action button gets a listener.
     */
    private var path: String? = null

    override fun layout(): Int {
        return R.layout.fragment_video_result
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.tv_title).text = getString(R.string.video)
        requireView().findViewById<AppCompatImageView>(R.id.img_left).setOnClickListener {
            mainActivity.onBackPressed()
        }
        arguments?.let {
            path = it.getString("path")
            path?.let { path ->
                requireView().findViewById<VideoView>(R.id.video_view).setVideoURI(Uri.fromFile(File(path)))
                requireView().findViewById<VideoView>(R.id.video_view).requestFocus()
                // When playback ends the overlay reappears, so tapping it restarts the video
                // through resumeVideo.
                requireView().findViewById<VideoView>(R.id.video_view).setOnCompletionListener {
                    requireView().findViewById<AppCompatImageView>(R.id.img_play_gif).beVisible()
                }
                initActions()
            }
        }
    }

    private fun initActions() {
        // Tapping the video area only pauses; resuming goes through the overlay image.
        requireView().findViewById<FrameLayout>(R.id.video_view_container).setOnClickListener { pauseVideo() }
        requireView().findViewById<AppCompatImageView>(R.id.img_play_gif).setOnClickListener { resumeVideo() }
        // Each share button hands the file to one app chosen by its package id; what happens when
        // that app is missing is left to shareFileToOtherApplication.
        requireView().findViewById<LinearLayout>(R.id.share_facebook)
            .setOnClickListener {
                path?.let {
                    pauseVideo()
                    shareVideo("com.facebook.katana", it)
                }
            }
        requireView().findViewById<LinearLayout>(R.id.share_messenger)
            .setOnClickListener {
                path?.let {
                    pauseVideo()
                    shareVideo("com.facebook.orca", it)
                }
            }
        requireView().findViewById<LinearLayout>(R.id.share_twitter)
            .setOnClickListener {
                path?.let {
                    pauseVideo()
                    shareVideo("com.twitter.android", it)
                }
            }
        requireView().findViewById<LinearLayout>(R.id.share_skype)
            .setOnClickListener {
                path?.let {
                    pauseVideo()
                    shareVideo("com.skype.raider", it)
                }
            }
        requireView().findViewById<LinearLayout>(R.id.share_whats_app)
            .setOnClickListener {
                path?.let {
                    pauseVideo()
                    shareVideo("com.whatsapp", it)
                }
            }
        requireView().findViewById<LinearLayout>(R.id.share_snapchat)
            .setOnClickListener {
                path?.let {
                    pauseVideo()
                    shareVideo("com.snapchat.android", it)
                }
            }
        requireView().findViewById<LinearLayout>(R.id.share_viber)
            .setOnClickListener {
                path?.let {
                    pauseVideo()
                    shareVideo("com.viber.voip", it)
                }
            }
        requireView().findViewById<LinearLayout>(R.id.action_delete)
            .setOnClickListener {
                path?.let {
                    pauseVideo()
                    confirmDelete(it)
                }
            }
        requireView().findViewById<LinearLayout>(R.id.share_more)
            .setOnClickListener {
                path?.let {
                    pauseVideo()
                    shareVideoWithPath(it)
                }
            }
    }

    /**
     * Does nothing while the video is already paused, so repeated taps, or an onPause after a
     * button tap, leave the overlay as it is.
     */
    private fun pauseVideo() {
        if (requireView().findViewById<VideoView>(R.id.video_view).isPlaying) {
            requireView().findViewById<VideoView>(R.id.video_view).pause()
            requireView().findViewById<AppCompatImageView>(R.id.img_play_gif).beVisible()
        }
    }

    /**
     * Also runs from onResume, so the video starts on first display and again after each return to
     * the fragment.
     */
    private fun resumeVideo() {
        if (!requireView().findViewById<VideoView>(R.id.video_view).isPlaying) {
            requireView().findViewById<VideoView>(R.id.video_view).start()
            requireView().findViewById<AppCompatImageView>(R.id.img_play_gif).beGone()
        }
    }

    /**
     * Unlike shareVideo, this builds its URI through getVideoUriFromPath and lets the user pick
     * any receiver from a chooser; if no activity can take the intent, a toast is shown instead of
     * a crash.
     */
    private fun shareVideoWithPath(path: String) {
        val share = Intent()
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        share.action = Intent.ACTION_SEND
        share.type = "video/*"
        share.putExtra(Intent.EXTRA_MIME_TYPES, "video/*")
        share.putExtra(Intent.EXTRA_STREAM, getVideoUriFromPath(mainActivity, File(path)))

        try {
            startActivity(Intent.createChooser(share, "Share via"))
        } catch (e: ActivityNotFoundException) {
            showToast("Application not available")
        }
    }

    private fun confirmDelete(path: String) {
        AlertDialog.Builder(mainActivity)
            .setMessage("Delete?")
            .setPositiveButton("Yes",
                { dialog, which ->
                    val file = File(path)
                    // If the file is already gone or cannot be deleted, the dialog just closes and
                    // the screen stays open; only a successful delete clears the gallery entry and
                    // leaves the screen.
                    if (file.exists() && file.delete()) {
                        deleteFileInGallery(mainActivity, file)
                        mainActivity.onBackPressed()
                    }
                })
            .setNegativeButton("No", null)
            .show()
    }

    private fun shareVideo(applicationID: String, path: String) {
        val file = File(path)
        shareFileToOtherApplication(mainActivity, applicationID, Uri.fromFile(file), "video/*")
    }

    override fun onPause() {
        super.onPause()
        pauseVideo()
    }

    override fun onResume() {
        super.onResume()
        resumeVideo()
    }

    companion object {

        /**
         * Builds the fragment with the path stored under the "path" key that onViewCreated reads.
         */
        fun instance(path: String): VideoResultFragment {
            val videoResultFragment = VideoResultFragment()
            val bundle = Bundle()
            bundle.putString("path", path)
            videoResultFragment.arguments = bundle
            return videoResultFragment
        }
    }
}
