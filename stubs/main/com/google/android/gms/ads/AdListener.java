// Stand-in for com.google.android.gms.ads.AdListener of Google Mobile Ads (play-services-ads), not built here:
// a plain stand-in whose loads never fill.
package com.google.android.gms.ads;

public abstract class AdListener {
    /**
     * Only two callbacks here; the library's AdListener also has onAdClicked, onAdClosed,
     * onAdImpression and onAdOpened.
     */
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
