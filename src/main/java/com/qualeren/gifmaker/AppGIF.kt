/*
 * Application subclass that, on startup, publishes itself through a static reference, starts
 * Flurry, and asks FFmpeg to load its binary. The load reports back through callbacks, which later
 * record in SettingsPrefs.ffmpegSupported whether it worked. A device that FFmpeg rejects outright
 * throws instead, and the flag is cleared at once.
 */
package com.qualeren.gifmaker

import androidx.multidex.MultiDexApplication

import com.flurry.android.FlurryAgent
import com.github.hiteshsondhi88.libffmpeg.FFmpeg
import com.github.hiteshsondhi88.libffmpeg.FFmpegLoadBinaryResponseHandler
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException
import com.qualeren.gifmaker.ad.FLURRY_ID
import com.qualeren.gifmaker.util.SettingsPrefs

class AppGIF : MultiDexApplication() {
    companion object {
        /**
         * Assigned only in onCreate, so reading it before the Application exists throws
         * UninitializedPropertyAccessException.
         */
        lateinit var app: AppGIF
            private set
    }

    override fun onCreate() {
        super.onCreate()
        app = this
        FlurryAgent.Builder().build(this, FLURRY_ID)
        try {
            FFmpeg.getInstance(this).loadBinary(object : FFmpegLoadBinaryResponseHandler {
                override fun onFailure() {
                    SettingsPrefs.ffmpegSupported = false
                }

                override fun onSuccess() {
                    SettingsPrefs.ffmpegSupported = true

                }

                // Start and finish are ignored; only success or failure decides the flag.
                override fun onStart() {}
                override fun onFinish() {
                }
            })
        } catch (e: FFmpegNotSupportedException) {
            SettingsPrefs.ffmpegSupported = false

            // Handle if FFmpeg is not supported by device
        }
    }

}
