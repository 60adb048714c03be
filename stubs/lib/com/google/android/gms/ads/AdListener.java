// Stand-in for Google Mobile Ads (not served here): the listener of an ad service that never fills.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public abstract class AdListener {

    /** What holds the listener of a load: read when the report runs, as a load's listener may be set after it. */
    interface Holder {
        AdListener listener();
    }

    /** No ad comes: the holder's listener hears onAdFailedToLoad on the main looper. */
    static void reportNoFill(Holder holder) {
        new Handler(Looper.getMainLooper()).post(() -> {
            AdListener listener = holder.listener();
            if (listener != null) listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        });
    }

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }

    public void onAdClicked() {
    }
}
