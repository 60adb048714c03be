/*
 * Persists user settings in one private SharedPreferences file. Each setting is a property whose
 * getter returns the stored value or a default, and whose setter writes the new value. Every
 * access fetches the preferences through AppGIF.app, so the application object must exist before
 * the first read. Writes use apply, which updates the in-memory map at once and saves to disk
 * asynchronously, so a read right after a write sees the new value.
 */
package com.qualeren.gifmaker.util

import android.content.Context
import android.content.SharedPreferences
import com.qualeren.gifmaker.AppGIF

object SettingsPrefs {
    private const val KEY_GIF_QUALITY = "gif_quality"
    private const val KEY_FILE_TYPE = "file_type"
    private const val KEY_VIDEO_QUALITY = "video_quality"
    private const val KEY_NAME = "name"
    private const val KEY_VIEW_GALLERY = "view_gallery"
    private const val KEY_LIBRARY_URL = "library_url"

    /**
     * Every property uses this file name, so renaming it leaves previously stored settings unread.
     */
    const val PREF_NAME = "GM_pref"

    /**
     * Values for viewGallery; MediaFetcher sorts oldest first only for VIEW_GALLERY_OLDEST.
     */
    const val VIEW_GALLERY_NEWEST = 0
    const val VIEW_GALLERY_OLDEST = 1

    /**
     * Shared scale for gifQuality and videoQuality, both of which default to medium.
     */
    const val QUALITY_LOW = 0
    const val QUALITY_MEDIUM = 1
    const val QUALITY_HIGH = 2

    /**
     * Codes for fileType, where MP4 is the default.
     */
    const val FILE_TYPE_MP4 = 1
    const val FILE_TYPE_MOV = 0

    var viewGallery: Int
        get() {
            // Defaults to newest first when nothing has been stored.
            return AppGIF.app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getInt(KEY_VIEW_GALLERY, VIEW_GALLERY_NEWEST)
        }
        set(value) {
            AppGIF.app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().apply {
                putInt(KEY_VIEW_GALLERY, value)
                apply()
            }
        }

    var gifQuality: Int
        get() {
            return AppGIF.app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getInt(KEY_GIF_QUALITY, QUALITY_MEDIUM)
        }
        set(value) {
            AppGIF.app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().apply {
                putInt(KEY_GIF_QUALITY, value)
                apply()
            }
        }
    var videoQuality: Int
        get() {
            return AppGIF.app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getInt(KEY_VIDEO_QUALITY, QUALITY_MEDIUM)
        }
        set(value) {
            AppGIF.app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().apply {
                putInt(KEY_VIDEO_QUALITY, value)
                apply()
            }
        }
    var fileType: Int
        get() {
            return AppGIF.app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getInt(KEY_FILE_TYPE, FILE_TYPE_MP4)
        }
        set(value) {
            AppGIF.app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().apply {
                putInt(KEY_FILE_TYPE, value)
                apply()
            }
        }

    var name: String
        get() {
            // With a non-null default, getString returns that default when the key is missing, so
            // the !! holds on first run.
            return AppGIF.app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getString(KEY_NAME, "Your Name")!!
        }
        set(value) {
            AppGIF.app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().apply {
                putString(KEY_NAME, value)
                apply()
            }
        }

    var libraryUrl: String
        get() {
            // Falls back to the built-in address when no URL has been saved.
            return AppGIF.app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getString(KEY_LIBRARY_URL, "http://203.0.113.10/GifMaker/gif")!!
        }
        set(value) {
            AppGIF.app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().apply {
                putString(KEY_LIBRARY_URL, value)
                apply()
            }
        }

    /**
     * Writes one value with the editor method that matches its runtime type. A value of any type
     * outside these five is not stored, though apply still runs.
     */
    private fun <T> put(key: String, data: T) {
        val editor: SharedPreferences.Editor =
            AppGIF.app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
        when (data) {
            is String -> editor.putString(key, data)
            is Int -> editor.putInt(key, data)
            is Long -> editor.putLong(key, data)
            is Boolean -> editor.putBoolean(key, data)
            is Float -> editor.putFloat(key, data)
        }
        editor.apply()
    }

    /**
     * This is the only property that goes through put, and its key is written inline. The getter
     * defaults to false, so support counts as absent until it is set.
     */
    var ffmpegSupported: Boolean
        get() {
            return AppGIF.app.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getBoolean("ffmpeg_supported", false)
        }
        set(value) {
            put("ffmpeg_supported", value)
        }
}
