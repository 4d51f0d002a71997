package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/**
 * Stand-in for the Google Mobile Ads SDK's AdView (the SDK is not served by a registry): a plain,
 * empty FrameLayout that layouts and code can add. It never fills: each loadAd reports
 * onAdFailedToLoad(ERROR_CODE_NO_FILL) to its listener, posted on the main looper.
 */
public class AdView extends FrameLayout {

    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Unlike the SDK, this requests nothing and always reports no fill.
     */
    public void loadAd(AdRequest request) {
        final AdListener listener = adListener;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL));
        }
    }
}
