// Stand-in for com.google.android.gms.ads.AdError of Google Mobile Ads (play-services-ads), not built here:
// a plain stand-in whose loads never fill.
package com.google.android.gms.ads;

public class AdError {
    /**
     * Ignores all three values; the library's AdError keeps them for getCode, getMessage and
     * getDomain.
     */
    public AdError(int code, String message, String domain) {
    }
}
