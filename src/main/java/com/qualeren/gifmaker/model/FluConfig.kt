/*
 * Mutable settings for ad display, ad unit IDs and an update prompt, with a default for every
 * field, so Kotlin can build it with no arguments.
 */
package com.qualeren.gifmaker.model

/**
 * As a data class with var fields, equality and hash code follow current values, so mutating an
 * instance changes them.
 */
data class FluConfig(var adsPlatform:String = "admob",
                     var showBanner:Int = 1, var showInter:Int = 1, var showNative:Int = 1,
                     var interDelay:Long = 1, var bannerID:String = "YOUR_BANNER_AD_UNIT_ID",
                     var interID:String = "YOUR_INTERSTITIAL_AD_UNIT_ID",
                     var nativeID:String = "YOUR_NATIVE_AD_UNIT_ID",
                     var updateLink: String = "", var updateMessage: String = "", var updateActionTitle: String = "",
                     var updateMode: Int = 0, var updateTitle: String = "", var updateIcon: String = "", var updateIsAd: Int = 1,
                     var targetID:String = "", var adsFrequency: Int = 70, var adsLimit: Int = 5)
