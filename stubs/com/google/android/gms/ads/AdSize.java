package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK's AdSize (the SDK is not served by a registry):
 * an ad's width and height in dp.
 */
public final class AdSize {

    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);

    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
