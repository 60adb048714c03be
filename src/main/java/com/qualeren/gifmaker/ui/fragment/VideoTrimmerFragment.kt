/*
 * Shows the video trimmer screen and hands the chosen clip range on to GIF conversion. It reads a
 * video path from its arguments, registers itself as the trimmer view's listener and loads that
 * video. When the trimmer reports a range, it swaps itself for a VideoToGifFragment that carries
 * the same path. Both onViewCreated and onNext read the "path" argument and do nothing when it is
 * missing, so the fragment should be created through instance().
 */
package com.qualeren.gifmaker.ui.fragment

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import com.qualeren.gifmaker.R
import com.qualeren.gifmaker.base.BaseFragment
import com.qualeren.gifmaker.ui.view.videotrimmer.VideoTrimListener
import com.qualeren.gifmaker.ui.view.videotrimmer.VideoTrimmerView

class VideoTrimmerFragment : BaseFragment(), VideoTrimListener {

    companion object {
        /**
         * Stores the video path under the "path" key, the same key onViewCreated and onNext read
         * back.
         */
        fun instance(path: String): VideoTrimmerFragment {
            val videoTrimmerFragment = VideoTrimmerFragment()
            val bundle = Bundle()

            bundle.putString("path", path)
            videoTrimmerFragment.arguments = bundle

            return videoTrimmerFragment
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.tv_title).text = getString(R.string.preview)

        initActions()
        if (arguments != null) {
            val path = arguments!!.getString("path")
            // The listener is registered before the video is loaded; with a null path neither
            // happens and the trimmer stays empty.
            if (path != null) {
                requireView().findViewById<VideoTrimmerView>(R.id.trimmer_view).setOnTrimVideoListener(this)
                requireView().findViewById<VideoTrimmerView>(R.id.trimmer_view).initVideoByURI(Uri.parse(path))
            }
        }
    }

    private fun initActions() {
        requireView().findViewById<AppCompatImageView>(R.id.img_left).setOnClickListener { mainActivity.onBackPressed() }
    }

    /**
     * Passes the path and both range bounds unchanged to the new fragment, then removes this
     * fragment by its own class name and adds the GIF fragment under VideoToGifFragment's class
     * name.
     */
    override fun onNext(fromDuration: Long, toDuration: Long) {
        if (arguments != null) {
            val path = arguments!!.getString("path")

            if (path != null) {
                val fragment = VideoToGifFragment.instance(
                    path,
                    fromDuration,
                    toDuration
                )
                mainActivity.removeFragment(
                    this,
                    this::class.java.name
                )
                mainActivity.addFragmentGrowIn(
                    fragment,
                    VideoToGifFragment::class.java.name,
                    VideoToGifFragment::class.java.name
                )
            }
        }
    }

    override fun onBack() {
        mainActivity.onBackPressed()
    }

    /**
     * Stops trimmer playback whenever the fragment leaves the foreground and sets the trimmer's
     * restore flag to true.
     */
    override fun onPause() {
        super.onPause()
        requireView().findViewById<VideoTrimmerView>(R.id.trimmer_view).onVideoPause()
        requireView().findViewById<VideoTrimmerView>(R.id.trimmer_view).setRestoreState(true)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Calls the trimmer's own onDestroy so it is told when the fragment's view is torn down.
        requireView().findViewById<VideoTrimmerView>(R.id.trimmer_view).onDestroy()
    }

    override fun layout(): Int {
        return R.layout.fragment_video_trimmer
    }

}
