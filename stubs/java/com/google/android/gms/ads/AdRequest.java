// Stand-in for the Google Mobile Ads SDK (not served here): loads succeed, shows complete.
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {}

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
