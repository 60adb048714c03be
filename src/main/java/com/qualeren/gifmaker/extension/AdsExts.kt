/*
 * Adapts AdsUtil's listener-based interstitial call to a plain lambda and ignores the listener's
 * value and where arguments.
 */
package com.qualeren.gifmaker.extension

import com.qualeren.gifmaker.ad.AdsListener
import com.qualeren.gifmaker.ad.AdsUtil

fun showInterAdsWithCallback(callback: () -> Unit) {
    AdsUtil.showInterstitialBeforeDoAction(object : AdsListener {
        override fun callback(value: Any, where: Int) {
            callback()
        }
    })
}
