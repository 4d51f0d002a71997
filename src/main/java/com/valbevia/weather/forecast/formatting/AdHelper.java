package com.valbevia.weather.forecast.formatting;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.valbevia.weather.forecast.weather.WeatherConstants;

/**
 * Creates, loads and places the app's ads: banners, medium banners, the native ad view and
 * interstitials. The callers keep their own retry chains in the listeners they pass.
 */
public class AdHelper {

    public static AdRequest buildAdRequest(Context context) {
        return new AdRequest.Builder().build();
    }

    /** A standard banner for the unit id, already loading; the listener hears how it ends. */
    public static AdView createBannerAd(Context context, String adUnitId, AdListener listener) {
        return createAdView(context, AdSize.BANNER, adUnitId, listener);
    }

    /** A medium-rectangle banner for the unit id, already loading. */
    public static AdView createMediumBanner(Context context, String adUnitId, AdListener listener) {
        return createAdView(context, AdSize.MEDIUM_RECTANGLE, adUnitId, listener);
    }

    /** The native ad view (medium rectangle) for the native unit id, already loading. */
    public static AdView createNativeAd(Context context, AdListener listener) {
        return createAdView(context, AdSize.MEDIUM_RECTANGLE, WeatherConstants.NATIVE_AD_ID, listener);
    }

    public static InterstitialAd createInterstitial(Context context, String adUnitId, AdListener listener) {
        // Unit id and listener are set before loadAd, so the listener hears the outcome of this
        // first load.
        InterstitialAd interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(adUnitId);
        interstitialAd.setAdListener(listener);
        interstitialAd.loadAd(buildAdRequest(context));
        return interstitialAd;
    }

    /**
     * AdView needs its size and unit id before loadAd, and each can be set only once. The listener
     * goes on before the load so it hears how the load ends.
     */
    private static AdView createAdView(Context context, AdSize adSize, String adUnitId, AdListener listener) {
        AdView adView = new AdView(context);
        adView.setAdSize(adSize);
        adView.setAdUnitId(adUnitId);
        adView.setAdListener(listener);
        adView.loadAd(buildAdRequest(context));
        return adView;
    }

    /**
     * Moves a shared ad view into the container, taking it out of the layout that held it before.
     * Nothing happens while the view has not been created.
     */
    public static void addAdView(ViewGroup container, View adView) {
        if (adView == null) {
            return;
        }
        // A view can have only one parent; addView throws IllegalStateException while the old
        // layout still holds it.
        if (adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        // Whatever the container held before is dropped, so it shows this ad alone.
        container.removeAllViews();
        container.addView(adView);
    }

    /**
     * Puts the shared ad view of the kind (WeatherConstants.BANNER: the banner, NATIVE: the
     * medium page banner) that MainActivity loads into the container.
     */
    public static void loadAd(ViewGroup container, int kind) {
        // Any kind other than NATIVE gets the banner. The views are shared, so placing one here
        // takes it off the screen that showed it.
        addAdView(container, kind == WeatherConstants.NATIVE ? WeatherConstants.pageBannerView : WeatherConstants.bannerView);
    }

    /**
     * Fills the container with a new banner for the unit id: the container shows once the
     * banner loads and is hidden when it fails.
     */
    public static void addBanner(ViewGroup container, String adUnitId) {
        // While the banner loads, the container keeps its current visibility; only the listener
        // changes it.
        AdView banner = createBannerAd(container.getContext(), adUnitId, new AdListener() {
            @Override
            public void onAdLoaded() {
                container.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // A failed load hides the container, and it stays hidden; no retry is made here.
                container.setVisibility(View.GONE);
            }
        });
        addAdView(container, banner);
    }
}
