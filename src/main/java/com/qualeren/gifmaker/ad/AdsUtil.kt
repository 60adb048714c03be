/*
 * Companion-only helper that runs one shared interstitial, adaptive banners and an editor native
 * ad. Each is gated by SHOW_AD and its own FlurryPrefs switch. initInterstitialAds must run first,
 * because the show methods call the listener straight away while the shared interstitial is null.
 * When a shown interstitial closes, flagQC drops to 0. The Handler restores it after
 * FlurryPrefs.interDelay seconds, and showInterstitialBeforeDoAction skips ads during that
 * cooldown. Each show path calls the listener, either at once or when the ad closes, so the
 * caller's action always proceeds.
 */
package com.qualeren.gifmaker.ad

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.qualeren.gifmaker.R
import com.qualeren.gifmaker.extension.beGone
import com.qualeren.gifmaker.extension.beInvisible
import com.qualeren.gifmaker.extension.beVisible

class AdsUtil {
    companion object {
        /**
         * One instance shared by all callers, built from the first context passed to
         * initInterstitialAds.
         */
        private var mInterstitialAd: InterstitialAd? = null

        fun isInterstitialLoaded(): Boolean {
            return mInterstitialAd != null && mInterstitialAd!!.isLoaded
        }

        fun initInterstitialAds(context: Context, listener: AdsListener?) {
            if (!SHOW_AD) return
            // Only the value 1 enables interstitials; any other value returns before an instance
            // is created.
            if (FlurryPrefs.showInter != 1) return

            if (mInterstitialAd == null) mInterstitialAd =
                InterstitialAd(context)
            // An already loaded ad keeps its current listener and is not reloaded.
            if (mInterstitialAd!!.isLoaded) return
            // The unit ID is set only when the instance has none, so later calls keep the first
            // ID.
            if (mInterstitialAd!!.adUnitId == null || mInterstitialAd!!.adUnitId == "")
                mInterstitialAd!!.adUnitId = FlurryPrefs.interID
            // This load callback stays in force only until a show method replaces the listener
            // with its own.
            mInterstitialAd!!.adListener = object : AdListener() {
                override fun onAdClosed() {
                    requestNewInterstitial()
                }

                override fun onAdLoaded() {
                    super.onAdLoaded()
                    listener?.callback(0,0)
                }
            }
            requestNewInterstitial()
        }

        /**
         * 1 lets showInterstitialBeforeDoAction show an ad; 0 marks the cooldown after an
         * interstitial closes.
         */
        private var flagQC = 1
        /**
         * Handler() binds to the Looper of whichever thread first touches AdsUtil, so that thread
         * must have one.
         */
        private val handler = Handler()
        // Re-enables interstitials once the delay after the last one has passed
        private val runnable = {
            flagQC = 1
        }

        internal fun requestNewInterstitial() {
            val adRequest = getAdRequest()
            // A missing or already loaded ad is left alone, so callers can invoke this freely
            // after every show.
            if (mInterstitialAd != null && !mInterstitialAd!!.isLoaded)
                mInterstitialAd!!.loadAd(adRequest)
        }

        private fun getAdRequest(): AdRequest {
            return AdRequest.Builder().build()
        }

        /**
         * Ignores the cooldown flag when deciding to show, but still starts the cooldown when the
         * ad closes.
         */
        fun showInterstitialNow(listener: AdsListener?) {
            if (mInterstitialAd == null) {
                listener?.callback(0,0)
                return
            }

            if (mInterstitialAd!!.isLoaded) {
                mInterstitialAd!!.adListener = object :AdListener(){
                    override fun onAdClosed() {
                        requestNewInterstitial()
                        flagQC = 0
                        // interDelay is in seconds: a value of 30 posts the reset 30000 ms later.
                        handler.postDelayed(runnable, 1000 * FlurryPrefs.interDelay)
                        // The caller resumes only after the user dismisses the ad.
                        listener?.callback(0, 0)
                    }
                }
                mInterstitialAd!!.show()
            } else {
                // With nothing ready, a load is started and the caller continues immediately.
                requestNewInterstitial()
                listener?.callback(0,0)
            }
        }

        fun showInterstitialBeforeDoAction(listener: AdsListener) {
            if (mInterstitialAd == null) {
                listener.callback(0, 0)
                return
            }
            // During cooldown no ad is shown, even if one is loaded.
            if (flagQC == 1) {
                if (mInterstitialAd!!.isLoaded) {
                    mInterstitialAd!!.adListener = object : AdListener() {
                        override fun onAdClosed() {
                            requestNewInterstitial()
                            flagQC = 0
                            handler.postDelayed(
                                runnable,
                                1000 * FlurryPrefs.interDelay
                            )
                            listener.callback(0, 0)
                        }
                    }
                    mInterstitialAd!!.show()
                } else {
                    listener.callback(0, 0)
                    requestNewInterstitial()
                }
            } else {
                // where = 1 tells the caller the ad was skipped for cooldown; every other path
                // passes 0.
                listener.callback(0, 1)
                requestNewInterstitial()
            }
        }

        fun initBannerAds(activity: Activity) {
            // Adaptive banner size for the current screen width in dp
            val adSize = { context: Activity ->
                val windowManager = context.windowManager
                val display = windowManager.defaultDisplay
                val outMetrics = DisplayMetrics()
                display.getMetrics(outMetrics)
                val adWidth = (outMetrics.widthPixels / outMetrics.density).toInt()
                AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth)
            }
            if (!SHOW_AD) return
            if (FlurryPrefs.showBanner != 1) return
            val adView = AdView(activity)
            if (adView.adUnitId == null || adView.adUnitId == "") {
                adView.adSize = adSize(activity)
                adView.adUnitId = FlurryPrefs.bannerID
            }
            // The layout must contain a RelativeLayout with id banner; otherwise removeAllViews
            // fails on null.
            val adContainerView =
                activity.findViewById<RelativeLayout>(R.id.banner)
            // Clearing first keeps repeated calls from stacking banners in the container.
            adContainerView.removeAllViews()
            try {

                adContainerView.addView(adView)
            }
            catch (e: Exception){
                Log.e("TAG", "Exception: ${e.message}", )
            }
            val adRequest = getAdRequest()
            adView.loadAd(adRequest)
            adView.adListener = object : AdListener() {
                override fun onAdFailedToLoad(errorCode: Int) {
                    super.onAdFailedToLoad(errorCode)
                    // Failure re-attaches the same view without issuing another load.
                    adContainerView.removeAllViews()
                    try {

                        adContainerView.addView(adView)
                    }
                    catch (e: Exception){
                        Log.e("TAG", "Exception: ${e.message}", )
                    }
                }

                override fun onAdLoaded() {
                    super.onAdLoaded()
                    // The container becomes visible only once an ad has actually loaded.
                    adContainerView.beVisible()
                }

                override fun onAdClosed() {
                    super.onAdClosed()

                    // Hides the banner and reloads with the same request; the next onAdLoaded
                    // shows the container again.
                    adContainerView.beGone()
                    adView.loadAd(adRequest)

                }
            }
        }

        /**
         * Locks the companion only while the loader is set up; the ad callbacks run later, outside
         * the lock.
         */
        @Synchronized
        fun showNativeEditorFrag(
              view: View
        ) {
            if (!SHOW_AD) return
            if (FlurryPrefs.showNative != 1) return

            // The passed view must contain a UnifiedNativeAdView with id ad_view holding the
            // headline, body, call-to-action and icon children.
            val adView =
                view.findViewById<UnifiedNativeAdView>(R.id.ad_view)

            val builder = AdLoader.Builder(view.context, FlurryPrefs.nativeID)

            // Asset views are registered and filled before setNativeAd, so the ad object is bound
            // to a completed layout.
            builder.forUnifiedNativeAd { unifiedNativeAd ->
                adView.headlineView = adView.findViewById<TextView>(R.id.ad_headline)
                adView.bodyView = adView.findViewById<TextView>(R.id.ad_body)
                adView.callToActionView = adView.findViewById<Button>(R.id.ad_call_to_action)
                adView.iconView = adView.findViewById<AppCompatImageView>(R.id.ad_icon)

                (adView.headlineView as TextView).text = unifiedNativeAd.headline
                (adView.bodyView as TextView).text = unifiedNativeAd.body
                (adView.callToActionView as Button).text = unifiedNativeAd.callToAction

                // The icon is optional: invisible keeps its space, so the layout does not shift
                // between ads.
                if (unifiedNativeAd.icon == null) {
                    adView.iconView.beInvisible()
                } else {
                    (adView.iconView as ImageView).setImageDrawable(
                        unifiedNativeAd.icon!!.drawable
                    )
                    adView.iconView.beVisible()
                }
                adView.setNativeAd(unifiedNativeAd)

            }

            val adLoader = builder.withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(errorCode: Int) {
                    super.onAdFailedToLoad(errorCode)
                    // The whole passed view is hidden, not just the ad.
                    view.beInvisible()
                }

                override fun onAdClicked() {
                    super.onAdClicked()
                    // After any click the ad view is hidden.
                    view.beInvisible()

                }

                override fun onAdLoaded() {
                    super.onAdLoaded()

                    view.beVisible()
                }
            }).build()
            val adRequest = getAdRequest()
            adLoader.loadAd(adRequest)
        }

    }
}
