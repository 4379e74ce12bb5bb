// Stand-in for com.google.android.gms.ads.AdSize of Google Mobile Ads (play-services-ads), not built here:
// a plain stand-in whose loads never fill.
package com.google.android.gms.ads;

public final class AdSize {
    /** The standard 320x50 dp banner. */
    public static final AdSize BANNER = new AdSize();

    /**
     * BANNER carries no size here; the library's AdSize has a public (width, height) constructor
     * and getWidth and getHeight.
     */
    private AdSize() {
    }
}
