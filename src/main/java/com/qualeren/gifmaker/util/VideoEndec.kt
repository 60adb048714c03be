/*
 * Wraps an FFmpeg binary for two jobs: cutting a video range into numbered bitmap frames in the
 * temp folder, and encoding numbered images from that folder into an H.264 file. Both jobs build
 * an argument array and hand it to executeFFmpeg. That method runs the command asynchronously and
 * relays progress frame counts, failure and success to the listener. If a command is already
 * running on the FFmpeg instance, a new one is reported as a failure with a null message.
 */
package com.qualeren.gifmaker.util

import android.content.Context
import android.util.Log
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler
import com.github.hiteshsondhi88.libffmpeg.FFmpeg
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException
import com.qualeren.gifmaker.extension.createUniqueVideoPath
import com.qualeren.gifmaker.extension.getTempFolderPath
import com.qualeren.gifmaker.listener.VideoEndecListener

class VideoEndec(context: Context) {
    private var ffmpeg: FFmpeg = FFmpeg.getInstance(context)
    /**
     * Set when a command starts and read when it finishes to log the elapsed time; it is shared by
     * every command run through this instance.
     */
    private var executeStartTime = 0L

    fun decode(
        fileInput: String?,
        frameRate: Float,
        size: Pair<Int, Int>,
        startTime: Long,
        endTime: Long,
        callback: VideoEndecListener?
    ) {
        // Frames are written as out001.bmp, out002.bmp and so on. Success reports a null path
        // because the output is a set of files rather than one file.
        val tmpFolder = getTempFolderPath()

        // Start and end are milliseconds converted to seconds: startTime 1500 and endTime 4000
        // give -ss 1.5 and -t 2.5.
        executeFFmpeg(
            arrayOf(
                "-accurate_seek",
                "-ss", "${startTime / 1000f}",
                "-i", "$fileInput",
                "-t", "${(endTime - startTime) / 1000f}",
                "-vf", "fps=${frameRate}",
                "-f", "image2",
                "-s", "${size.first}x${size.second}",
                "-qscale:v", "2",
                "-threads", "8",
                "$tmpFolder/out%03d.bmp",
            ),
            null, callback
        )
    }

    fun encode(
        frameRate: Float,
        size: Pair<Int, Int>,
        quality: Int,
        callback: VideoEndecListener?
    ) {
        val tmpFolder = getTempFolderPath()
        val outputPath = createUniqueVideoPath()
        // quality is passed as the x264 CRF, where lower means higher quality. Only 1 and 30
        // change the preset; any other value keeps medium.
        var preset = "medium"
        when (quality) {
            1 -> preset = "veryslow"
            30 -> preset = "ultrafast"
        }
        // The scale filter rounds width and height down to even numbers, so 481x271 becomes
        // 480x270, as yuv420p requires even dimensions.
        executeFFmpeg(
            arrayOf(
                "-r",
                "$frameRate",
                "-i",
                "$tmpFolder/bmp%03d.jpg",
                "-an",
                "-c:v",
                "libx264",
                "-crf",
                "$quality",
                "-pix_fmt",
                "yuv420p",
                "-vf",
                "fps=$frameRate,scale=trunc(iw/2)*2:trunc(ih/2)*2",
                "-preset",
                preset,
                outputPath
            ), outputPath, callback
        )
    }

    private fun executeFFmpeg(
        cmd: Array<String>,
        fileOutputName: String?,
        callback: VideoEndecListener?
    ) {
        try {
            ffmpeg
                .execute(cmd, object : ExecuteBinaryResponseHandler() {
                    override fun onProgress(message: String?) {
                        // Only progress lines that carry a frame counter are parsed; all other
                        // lines are ignored.
                        if ((message != null) && message.contains("frame=")) {
                            getFrame(message)?.let {
                                callback?.onProgress(it)
                            }
                        }
                    }

                    override fun onFailure(message: String?) {
                        callback?.onFailure(message)
                    }

                    override fun onSuccess(message: String?) {
                        // Reports the output path passed to executeFFmpeg, which is null for
                        // decode.
                        callback?.onSuccess(fileOutputName)
                    }

                    override fun onStart() {
                        executeStartTime = System.currentTimeMillis()
                    }

                    override fun onFinish() {
                        Log.e("TAG", "timeExecute ${System.currentTimeMillis() - executeStartTime}")
                    }
                })
        } catch (e: FFmpegCommandAlreadyRunningException) {
            // A command already running on the FFmpeg instance turns this call into a failure with
            // no message.
            callback?.onFailure(null)
        }
    }

    /**
     * Removes all spaces, then takes the text between the last frame= and the first fps. For
     * example, "frame=  120 fps= 30" becomes "frame=120fps=30", giving 120; text that is not
     * numeric gives null.
     */
    private fun getFrame(message: String): Int? {
        return message.replace(" ", "").let {
            it.substring(it.lastIndexOf("frame=") + "frame=".length, it.indexOf("fps")).toIntOrNull()
        }
    }

}
