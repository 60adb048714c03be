/*
 * Fetches remote configuration through the Flurry config singleton, copies known values into
 * FlurryPrefs when activation completes, and then runs a caller's callback. loadConfig builds one
 * listener, registers it and starts the fetch. The success, error and activation events all share
 * the isFinished flag, so the callback runs at most once per loader. unregister needs loadConfig
 * to have run first, since it dereferences the stored listener.
 */
package com.qualeren.gifmaker.ad

import android.util.Log
import com.flurry.android.FlurryConfig
import com.flurry.android.FlurryConfigListener

class FlurryLoader {

    /**
     * Both are kept so that unregister detaches the same listener instance that loadConfig
     * registered.
     */
    private var mFlurryConfig: FlurryConfig? = null
    private var mFlurryConfigListener: FlurryConfigListener? = null

    // Ensures the callback is invoked only once, whichever event comes first
    private var isFinished = false

    fun loadConfig(callback: () -> Unit) {
        mFlurryConfig = FlurryConfig.getInstance()

        mFlurryConfigListener = object : FlurryConfigListener {
            override fun onFetchSuccess() {
                Log.e("TAG", "onFetchSuccess: ")
                // Activation is requested before the callback runs. Because isFinished is set
                // here, onActivateComplete still copies values into FlurryPrefs but does not run
                // the callback a second time.
                mFlurryConfig?.activateConfig()
                if (!isFinished) {
                    isFinished = true
                    callback()
                }
            }

            // This leaves isFinished unset and skips the callback, so when nothing changed the
            // callback waits for another event.
            override fun onFetchNoChange() {
                Log.e("TAG", "onFetchNoChange: ")
            }

            override fun onFetchError(isRetrying: Boolean) {
                Log.e("TAG", "onFetchError: $isRetrying")
                // The callback runs even when the fetch fails, so callers go on with whatever
                // FlurryPrefs already holds or with its getter defaults.
                if (!isFinished) {
                    isFinished = true
                    callback()
                }
            }

            override fun onActivateComplete(isCache: Boolean) {
                Log.e("TAG", "isCache: $isCache")

                // Each fallback here equals the default in the matching FlurryPrefs getter. A key
                // absent remotely therefore stores the same value a fresh install would read; for
                // example, ads_limit gives 5 either way.
                mFlurryConfig?.apply {
                    FlurryPrefs.adsPlatform = getString(FlurryPrefs.ADS_PLATFORM, "admob")
                    FlurryPrefs.showBanner = getInt(FlurryPrefs.SHOW_BANNER, 1)
                    FlurryPrefs.showInter = getInt(FlurryPrefs.SHOW_INTER, 1)
                    FlurryPrefs.showNative = getInt(FlurryPrefs.SHOW_NATIVE, 1)
                    FlurryPrefs.interDelay = getLong(FlurryPrefs.INTER_DELAY, 30)
                    FlurryPrefs.bannerID = getString(
                        FlurryPrefs.BANNER_ID,
                        "YOUR_BANNER_AD_UNIT_ID"
                    )
                    FlurryPrefs.interID = getString(
                        FlurryPrefs.INTER_ID,
                        "YOUR_INTER_AD_UNIT_ID"
                    )
                    FlurryPrefs.nativeID = getString(
                        FlurryPrefs.NATIVE_ID,
                        "YOUR_NATIVE_AD_UNIT_ID"
                    )
                    FlurryPrefs.updateLink = getString(FlurryPrefs.UPDATE_LINK, "")
                    FlurryPrefs.updateMessage = getString(FlurryPrefs.UPDATE_MESSAGE, "")
                    FlurryPrefs.updateActionTitle = getString(FlurryPrefs.UPDATE_ACTION_TITLE, "")
                    FlurryPrefs.updateMode = getInt(FlurryPrefs.UPDATE_MODE, 0)
                    FlurryPrefs.updateTitle = getString(FlurryPrefs.UPDATE_TITLE, "")
                    FlurryPrefs.updateIcon = getString(FlurryPrefs.UPDATE_ICON, "")
                    FlurryPrefs.updateIsAd = getInt(FlurryPrefs.UPDATE_IS_AD, 1)
                    FlurryPrefs.targetID = getString(FlurryPrefs.TARGET_ID, "")
                    FlurryPrefs.adsFrequency = getInt(FlurryPrefs.ADS_FREQUENCY, 70)
                    FlurryPrefs.adsLimit = getInt(FlurryPrefs.ADS_LIMIT, 5)
                    FlurryPrefs.gifCount = getInt(FlurryPrefs.GIF_COUNT, 21)

                    if (!isFinished) {
                        isFinished = true
                        callback()
                    }
                }
            }
        }

        // Registering before fetchConfig means no event from this fetch can arrive unheard.
        mFlurryConfig?.registerListener(mFlurryConfigListener!!)
        mFlurryConfig?.fetchConfig()

    }

    fun unregister() {
        mFlurryConfig?.unregisterListener(mFlurryConfigListener!!)
    }
}
