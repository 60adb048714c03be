// Stand-in for Google Mobile Ads (not served here): an interstitial of an ad service that never fills.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** Never loaded: no ad is ever filled. */
    public boolean isLoaded() {
        return false;
    }

    /** No ad comes: see AdListener.reportNoFill. */
    public void loadAd(AdRequest request) {
        AdListener.reportNoFill(() -> adListener);
    }

    /** Nothing is loaded, so there is nothing to show. */
    public void show() {
    }
}
