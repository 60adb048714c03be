// Stand-in for Google Mobile Ads (not served here): an ad request of an ad service that never fills.
package com.google.android.gms.ads;

public class AdRequest {

    /** The code a load reports: the service had no ad to give. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
