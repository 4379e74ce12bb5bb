// Stand-in for com.google.android.gms.ads.MobileAds of Google Mobile Ads (play-services-ads), not built here:
// a plain stand-in whose loads never fill.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private MobileAds() {
    }

    /** Nothing to set up: there is no ad server behind this stand-in. */
    public static void initialize(Context context) {
    }
}
