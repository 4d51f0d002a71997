package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK's AdListener (the SDK is not served by a registry):
 * the callbacks an ad reports; every one does nothing unless overridden.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
