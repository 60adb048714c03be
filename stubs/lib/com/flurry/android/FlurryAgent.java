// Stand-in for Flurry Analytics (not served here): events go nowhere.
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {

    private FlurryAgent() {
    }

    public static void logEvent(String eventId) {
    }

    public static class Builder {

        public void build(Context context, String apiKey) {
        }
    }
}
