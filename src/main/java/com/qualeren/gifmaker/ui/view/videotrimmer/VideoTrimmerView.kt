/*
 * The layout is inflated once during construction; initVideoByURI then loads the video, reads its
 * duration with the FFmpeg retriever to size both seek bars, and starts a background thumbnail job
 * whose bitmaps are posted to the main handler before they reach the adapter. While the video
 * plays, a runnable on that same handler checks the position every 100 ms and rewinds to the start
 * bar once the end bar is reached. onVideoPause records the position that setRestoreState later
 * lets the prepared listener return to. onDestroy flags the view, drops all queued handler work
 * and stops playback, so nothing should be called after it.
 */
package com.qualeren.gifmaker.ui.view.videotrimmer

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.VideoView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.qualeren.gifmaker.R
import com.qualeren.gifmaker.ui.view.videotrimmer.thread.SingleCallback

import wseemann.media.FFmpegMediaMetadataRetriever

import java.util.concurrent.TimeUnit

/**
 * Plays the video over a strip of its thumbnails. The two seek bars choose the start and end in
 * ms (the start stays below the end); Next reports them to the listener, back reports onBack.
 * Playback runs from the start and stops back at the start on reaching the end.
 */
class VideoTrimmerView : FrameLayout, IVideoTrimmerView {

    /**
     * init runs inside the constructor, so every lateinit field below is set before any public
     * method can be reached.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    private lateinit var mVideoView: VideoView
    private lateinit var mSbStart: SeekBar
    private lateinit var mSbEnd: SeekBar
    private lateinit var mTvStart: TextView
    private lateinit var mTvEnd: TextView
    private lateinit var mAdapter: VideoTrimmerAdapter

    /**
     * While null, Back and Next clicks do nothing. mDuration stays 0 when the retriever fails or
     * gives no duration, which leaves both bars with max 0.
     */
    private var mListener: VideoTrimListener? = null
    private var mDuration = 0L
    private var mLastPosition = 0
    private var mIsFromRestore = false
    // Set in onDestroy so thumbnails still arriving from the background thread are dropped.
    @Volatile
    private var mDestroyed = false

    /**
     * Bound to the main looper, so the watcher and the posted thumbnails both touch views only on
     * the UI thread.
     */
    private val mHandler = Handler(Looper.getMainLooper())
    private val mPlayRunnable = object : Runnable {
        override fun run() {
            // Both sides are in ms, because initVideoByURI sets each bar's max to the duration in
            // ms.
            if (mVideoView.currentPosition >= mSbEnd.progress) {
                mVideoView.pause()
                mVideoView.seekTo(mSbStart.progress)
            } else {
                // The check repeats every 100 ms, so playback can run up to about 100 ms past the
                // end bar before it pauses.
                mHandler.postDelayed(this, 100)
            }
        }
    }

    private fun init() {
        // attachToRoot is true, so the inflated children become children of this FrameLayout and
        // the findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.video_trimmer_view, this, true)
        mVideoView = findViewById(R.id.video_loader)
        mSbStart = findViewById(R.id.sb_start)
        mSbEnd = findViewById(R.id.sb_end)
        mTvStart = findViewById(R.id.tv_start_time)
        mTvEnd = findViewById(R.id.tv_end_time)

        mAdapter = VideoTrimmerAdapter(context)
        findViewById<RecyclerView>(R.id.video_frames_recyclerView).apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            adapter = mAdapter
        }

        mSbStart.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // This keeps start one below end; for example, with end at 5000, dragging start to
                // 5200 sets it to 4999. Setting progress from here calls back in with fromUser
                // false, so the label updates but no seek happens. The end > 0 check skips
                // clamping while end is 0, which would otherwise push start to -1.
                if (progress >= mSbEnd.progress && mSbEnd.progress > 0) {
                    seekBar.progress = mSbEnd.progress - 1
                    return
                }
                mTvStart.text = formatTime(progress.toLong())
                if (fromUser) seekTo(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        mSbEnd.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // This keeps end one above start; for example, with start at 3000, dragging end to
                // 2500 sets it to 3001. The re-entry has fromUser false, so it does not seek.
                if (progress <= mSbStart.progress) {
                    seekBar.progress = mSbStart.progress + 1
                    return
                }
                mTvEnd.text = formatTime(progress.toLong())
                if (fromUser) seekTo(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        mVideoView.setOnPreparedListener {
            // After a restore the video only seeks and stays paused; a fresh prepare seeks to the
            // start bar and plays.
            if (mIsFromRestore) {
                mIsFromRestore = false
                mVideoView.seekTo(mLastPosition)
            } else {
                mVideoView.seekTo(mSbStart.progress)
                playVideo()
            }
        }
        // A tap toggles playback.
        mVideoView.setOnClickListener {
            if (mVideoView.isPlaying) onVideoPause() else playVideo()
        }

        findViewById<TextView>(R.id.tv_back).setOnClickListener { mListener?.onBack() }
        findViewById<TextView>(R.id.tv_next).setOnClickListener {
            mListener?.onNext(mSbStart.progress.toLong(), mSbEnd.progress.toLong())
        }
    }

    fun setOnTrimVideoListener(listener: VideoTrimListener) {
        mListener = listener
    }

    /**
     * The range starts as the whole video; the duration comes from the retriever.
     */
    fun initVideoByURI(uri: Uri) {
        mVideoView.setVideoURI(uri)
        mVideoView.requestFocus()

        val retriever = FFmpegMediaMetadataRetriever()
        try {
            retriever.setDataSource(if (uri.scheme == null || uri.scheme == "file") uri.path else uri.toString())
            // A missing or non-numeric duration gives 0.
            mDuration = retriever.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            retriever.release()
        }

        // End is set before start, so the end bar's check compares against the previous start, and
        // start then moves to 0 below any positive end. For example, an 8500 ms video gives max
        // 8500 and an end label of 00:08.
        mSbEnd.max = mDuration.toInt()
        mSbStart.max = mDuration.toInt()
        mSbEnd.progress = mDuration.toInt()
        mSbStart.progress = 0
        mTvStart.text = formatTime(0)
        mTvEnd.text = formatTime(mDuration)

        // Ten frames are taken, spread from 0 to the full duration; the spacing passed as value is
        // not used here.
        VideoTrimmerUtil.shootVideoThumbInBackground(
            uri,
            VideoTrimmerUtil.MAX_COUNT_RANGE,
            0,
            mDuration,
            object : SingleCallback<Bitmap, Int> {
                override fun onSingleCallback(item: Bitmap, value: Int) {
                    // The callback arrives on the worker thread. mDestroyed drops frames that
                    // arrive after onDestroy has already cleared the queue.
                    mHandler.post {
                        if (!mDestroyed) mAdapter.addBitmap(item)
                    }
                }
            })
    }

    private fun playVideo() {
        // If the video sits at or past the end bar, it restarts from the start bar instead.
        if (mVideoView.currentPosition >= mSbEnd.progress) mVideoView.seekTo(mSbStart.progress)
        mVideoView.start()
        // Removing any pending runnable first keeps a single watcher running even when playVideo
        // is called twice.
        mHandler.removeCallbacks(mPlayRunnable)
        mHandler.post(mPlayRunnable)
    }

    private fun seekTo(position: Int) {
        mVideoView.seekTo(position)
    }

    fun onVideoPause() {
        if (mVideoView.isPlaying) {
            // The position is saved only while playing, so a second pause keeps the earlier value.
            mLastPosition = mVideoView.currentPosition
            mVideoView.pause()
        }
        mHandler.removeCallbacks(mPlayRunnable)
    }

    /**
     * When set, the next prepare (after the surface comes back) returns to the paused position
     * instead of the start.
     */
    fun setRestoreState(fromRestore: Boolean) {
        mIsFromRestore = fromRestore
    }

    override fun onDestroy() {
        mDestroyed = true
        // A null token removes every pending runnable and message, including thumbnail posts that
        // are still queued.
        mHandler.removeCallbacksAndMessages(null)
        mVideoView.stopPlayback()
    }

    // mm:ss, e.g. 125000 ms gives 02:05
    private fun formatTime(ms: Long): String = String.format(
        "%02d:%02d",
        TimeUnit.MILLISECONDS.toMinutes(ms),
        TimeUnit.MILLISECONDS.toSeconds(ms) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(ms))
    )
}
