/*
 * Decodes the chosen time range of a video into frames sized to fit the preview. It reads the
 * frame rate, size and rotation, and caps the clip at roughly 100 frames. Before decoding starts,
 * it stores the output size and per-frame delay on the fragment. Decoder callbacks then load the
 * bitmaps, update the dialog's progress, or start the fragment's timer on failure.
 */
package com.qualeren.gifmaker.ui.fragment

import com.flurry.android.FlurryAgent
import com.qualeren.gifmaker.listener.VideoEndecListener
import com.qualeren.gifmaker.util.VideoEndec
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlin.math.roundToInt
import wseemann.media.FFmpegMediaMetadataRetriever

/**
 * This is called as a plain function. Note that the constructor takes end before start; both are
 * milliseconds, since their difference is divided by 1000 to get seconds.
 */
class DecodeVideoAction(
    private val fragment: VideoToGifFragment,
    private val path: String,
    private val end: Long,
    private val start: Long
) : () -> Unit
{
    override fun invoke()
    {
        val retriever = FFmpegMediaMetadataRetriever()
        retriever.setDataSource(path)
        val frameRate = retriever.extractMetadata("framerate")

        var width = retriever.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH).toInt()
        var height = retriever.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT).toInt()

        val rotation = retriever.extractMetadata("rotate")

        // For a 90 or 270 degree rotation, width and height are swapped so they describe the frame
        // as it is displayed.
        if (rotation == "90" || rotation == "270")
        {
            width = retriever.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT).toInt()
            height = retriever.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH).toInt()
        }

        // Frames are scaled down only when they exceed the bounds in fragment.w and fragment.h. A
        // smaller video keeps its own size.
        val newSize = if (width > fragment.w || height > fragment.h)
        {
            fragment.calculateSize(width, height, fragment.w, fragment.h)
        }
        else
        {
            Pair(width, height)
        }

        // The frames are decoded at newSize, so that is the size the editor crops and exports.
        fragment.resizeWidth = newSize.first
        fragment.resizeHeight = newSize.second

        retriever.release()

        // Tính số frame cần cắt

        val duration = (end - start).toFloat() / 1000F

        // For example, 30 fps over 5000 ms gives 150 frames. That is over 100, so the rate becomes
        // 100 / 5 = 20 fps.
        val numberOfFrames = (frameRate.toFloat() * duration).toInt()

        val overSize = numberOfFrames > 100

        val desireFrameRate = if (overSize)
        {
            100.0F / duration
        }
        else
        {
            frameRate.toFloat()
        }

        val desireFrameCount = minOf(numberOfFrames, 99)

        // At 20 fps each frame lasts 1000 / 20 = 50 ms. At 30 fps the delay is truncated to 33 ms.
        fragment.mTimeToNextFrame = (1000.0F / desireFrameRate).toLong()

        VideoEndec(fragment.mainActivity).decode(path, desireFrameRate, newSize, start, end, object : VideoEndecListener
        {
            override fun onSuccess(path: String?)
            {
                // Reads desireFrameCount bitmaps on an IO thread and delivers them on the main
                // thread. The subscription is added to the fragment's disposables.
                fragment.mDisposable.add(fragment.getBitmapObservable(desireFrameCount)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(fragment.getBitmapObserver()))
            }

            override fun onProgress(frame: Int)
            {
                // Frame 1 shows 0%, and frame desireFrameCount + 1 shows 70%.
                val currentProgress = (((frame - 1).toDouble() / desireFrameCount.toDouble()) * 70.0).roundToInt()
                fragment.mLoadingDialog.updateMessage("$currentProgress% Processing")
            }

            override fun onFailure(error: String?)
            {
                fragment.mTimer.start()
                FlurryAgent.logEvent("VideoToGif decode $error")
            }
        })
    }
}
