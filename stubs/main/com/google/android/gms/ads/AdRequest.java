// Stand-in for com.google.android.gms.ads.AdRequest of Google Mobile Ads (play-services-ads), not built here:
// a plain stand-in whose loads never fill.
package com.google.android.gms.ads;

public final class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {
        /**
         * This Builder has no setters, unlike the library's (addKeyword, setContentUrl and
         * others), so every request is alike.
         */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
