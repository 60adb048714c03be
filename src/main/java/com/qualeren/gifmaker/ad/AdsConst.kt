/*
 * Flurry key, live and test ad unit IDs, a reload interval, and a global switch that turns ads off
 * at runtime.
 */
package com.qualeren.gifmaker.ad

const val FLURRY_ID = "YOUR_FLURRY_API_KEY"
const val ADS_BANNER_ID_TEST="ca-app-pub-3940256099942544/6300978111"
const val ADS_INTER_ID_TEST ="ca-app-pub-3940256099942544/1033173712"
const val ADS_NATIVE_ID_TEST ="ca-app-pub-3940256099942544/2247696110"

const val ADS_BANNER_ID="YOUR_ADMOB_BANNER_ID"
const val ADS_INTER_ID ="YOUR_ADMOB_INTERSTITIAL_ID"
const val ADS_NATIVE_ID = "YOUR_ADMOB_NATIVE_ID"

const val TIME_LOAD_ADs = 30L

/**
 * When false, initInterstitialAds, initBannerAds and showNativeEditorFrag return at once.
 */
var SHOW_AD = true
