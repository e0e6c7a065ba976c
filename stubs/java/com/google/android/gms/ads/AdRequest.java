// Stand-in for the ad service's request (ad service, not rebuilt).
package com.google.android.gms.ads;

/**
 * An empty ad request.
 */
public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
