/*
 * Keeps the app's ad and update settings in the private SharedPreferences file GM_pref, exposed as
 * typed properties on one object. Each getter opens the file and reads its key on every access,
 * falling back to a built-in default when the key is absent. Each setter goes through put, which
 * writes and applies in its own edit. FlurryLoader fills most properties from remote config using
 * the same key constants, while openAppTimes uses a key of its own.
 */
package com.qualeren.gifmaker.ad

import android.content.Context.MODE_PRIVATE
import com.qualeren.gifmaker.AppGIF

object FlurryPrefs {
    /**
     * Each constant names both the remote config key FlurryLoader reads and the SharedPreferences
     * key stored here.
     */
    const val ADS_PLATFORM = "ads_platform"

    const val SHOW_BANNER = "show_banner"
    const val SHOW_INTER = "show_inter"
    const val SHOW_NATIVE = "show_native"
    const val INTER_DELAY = "inter_delay"

    const val BANNER_ID = "banner_id"
    const val INTER_ID = "inter_id"
    const val NATIVE_ID = "native_id"

    const val UPDATE_LINK = "update_link"
    const val UPDATE_MESSAGE = "update_message"
    const val UPDATE_ACTION_TITLE = "update_action_title"
    const val UPDATE_MODE = "update_mode"
    const val UPDATE_TITLE = "update_title"
    const val UPDATE_ICON = "update_icon"
    const val UPDATE_IS_AD = "update_is_ad"

    const val TARGET_ID = "target_id"
    const val ADS_FREQUENCY = "ads_frequency"
    const val ADS_LIMIT = "ads_limit"
    const val GIF_COUNT = "gif_count"

    // Writes the value with the editor method matching its type; other types are ignored
    private fun <T> put(key: String, value: T) {
        // The file is looked up again on every call, as in every getter, rather than held in a
        // field.
        val preferences = AppGIF.app.getSharedPreferences("GM_pref", MODE_PRIVATE)
        val edit = preferences.edit()
        // A null value or any other type matches no branch, so nothing is written, yet apply still
        // runs.
        when (value) {
            is String -> edit.putString(key, value)
            is Int -> edit.putInt(key, value)
            is Long -> edit.putLong(key, value)
            is Boolean -> edit.putBoolean(key, value)
            is Float -> edit.putFloat(key, value)
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a getter called right after a setter already sees the new value.
        edit.apply()
    }

    /**
     * getString is nullable in its signature. With a non-null default and setters that only take
     * non-null strings, the !! narrows the type here and in the other String properties.
     */
    var adsPlatform: String
        get() = AppGIF.app.getSharedPreferences("GM_pref", MODE_PRIVATE).getString(ADS_PLATFORM, "admob")!!
        set(value) = put(ADS_PLATFORM, value)

    /**
     * The type is inferred from the getter as Int, so the setter's value reaches put's Int branch.
     * A key stored as one type and read with another getter makes SharedPreferences throw
     * ClassCastException.
     */
    var showBanner
        get() = AppGIF.app.getSharedPreferences("GM_pref", MODE_PRIVATE).getInt(SHOW_BANNER, 1)
        set(value) = put(SHOW_BANNER, value)

    var showInter
        get() = AppGIF.app.getSharedPreferences("GM_pref", MODE_PRIVATE).getInt(SHOW_INTER, 1)
        set(value) = put(SHOW_INTER, value)

    var showNative
        get() = AppGIF.app.getSharedPreferences("GM_pref", MODE_PRIVATE).getInt(SHOW_NATIVE, 1)
        set(value) = put(SHOW_NATIVE, value)

    /**
     * The 30L default makes this property a Long, matching the getLong default of 30 that
     * FlurryLoader passes.
     */
    var interDelay
        get() = AppGIF.app.getSharedPreferences("GM_pref", MODE_PRIVATE).getLong(INTER_DELAY, 30L)
        set(value) = put(INTER_DELAY, value)

    var bannerID: String
        get() = AppGIF.app.getSharedPreferences("GM_pref", MODE_PRIVATE).getString(BANNER_ID, "YOUR_BANNER_AD_UNIT_ID")!!
        set(value) = put(BANNER_ID, value)

    var interID: String
        get() = AppGIF.app.getSharedPreferences("GM_pref", MODE_PRIVATE).getString(INTER_ID, "YOUR_INTER_AD_UNIT_ID")!!
        set(value) = put(INTER_ID, value)

    var nativeID: String
        get() = AppGIF.app.getSharedPreferences("GM_pref", MODE_PRIVATE).getString(NATIVE_ID, "YOUR_NATIVE_AD_UNIT_ID")!!
        set(value) = put(NATIVE_ID, value)

    var updateLink: String
        get() = AppGIF.app.getSharedPreferences("GM_pref", MODE_PRIVATE).getString(UPDATE_LINK, "")!!
        set(value) = put(UPDATE_LINK, value)

    var updateMessage: String
        get() = AppGIF.app.getSharedPreferences("GM_pref", MODE_PRIVATE).getString(UPDATE_MESSAGE, "")!!
        set(value) = put(UPDATE_MESSAGE, value)

    var updateActionTitle: String
        get() = AppGIF.app.getSharedPreferences("GM_pref", MODE_PRIVATE).getString(UPDATE_ACTION_TITLE, "")!!
        set(value) = put(UPDATE_ACTION_TITLE, value)

    var updateMode
        get() = AppGIF.app.getSharedPreferences("GM_pref", MODE_PRIVATE).getInt(UPDATE_MODE, 0)
        set(value) = put(UPDATE_MODE, value)

    var updateTitle: String
        get() = AppGIF.app.getSharedPreferences("GM_pref", MODE_PRIVATE).getString(UPDATE_TITLE, "")!!
        set(value) = put(UPDATE_TITLE, value)

    var updateIcon: String
        get() = AppGIF.app.getSharedPreferences("GM_pref", MODE_PRIVATE).getString(UPDATE_ICON, "")!!
        set(value) = put(UPDATE_ICON, value)

    var updateIsAd
        get() = AppGIF.app.getSharedPreferences("GM_pref", MODE_PRIVATE).getInt(UPDATE_IS_AD, 1)
        set(value) = put(UPDATE_IS_AD, value)

    var targetID: String
        get() = AppGIF.app.getSharedPreferences("GM_pref", MODE_PRIVATE).getString(TARGET_ID, "")!!
        set(value) = put(TARGET_ID, value)

    var adsFrequency
        get() = AppGIF.app.getSharedPreferences("GM_pref", MODE_PRIVATE).getInt(ADS_FREQUENCY, 70)
        set(value) = put(ADS_FREQUENCY, value)

    var adsLimit
        get() = AppGIF.app.getSharedPreferences("GM_pref", MODE_PRIVATE).getInt(ADS_LIMIT, 5)
        set(value) = put(ADS_LIMIT, value)

    var gifCount
        get() = AppGIF.app.getSharedPreferences("GM_pref", MODE_PRIVATE).getInt(GIF_COUNT, 21)
        set(value) = put(GIF_COUNT, value)


    /**
     * FlurryLoader does not fill this property and it has no constant; it is stored as a Long and
     * reads 0 when absent.
     */
    var openAppTimes
        get() = AppGIF.app.getSharedPreferences("GM_pref", MODE_PRIVATE).getLong("open_app_times", 0)
        set(value) = put("open_app_times", value)
}
