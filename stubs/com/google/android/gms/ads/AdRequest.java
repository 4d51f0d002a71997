package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK's AdRequest (the SDK is not served by a registry).
 * The stand-in never fills, so every load ends in ERROR_CODE_NO_FILL.
 */
public final class AdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
