// Stand-in for com.google.android.gms.ads.AdError of Google Mobile Ads (play-services-ads), not built here:
// a plain stand-in whose loads never fill.
package com.google.android.gms.ads;

public class AdError {
    private final int code;
    private final String message;
    private final String domain;

    public AdError(int code, String message, String domain) {
        this.code = code;
        this.message = message;
        this.domain = domain;
    }

    @Override
    public String toString() {
        return domain + " error " + code + ": " + message;
    }
}
