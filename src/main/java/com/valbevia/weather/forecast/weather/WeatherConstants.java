/*
 * Static state shared by every screen: the ad views kept across screens, the ids and kind codes
 * used to load ads, and five listener registries, each tied to one display setting. A screen
 * registers with the registry for the setting it shows and unregisters when it is done. Code that
 * changes a setting calls that registry's notify method, which calls the matching method on each
 * registered listener. ClockUpdater reuses RadarCache's listeners, so a screen registered there
 * gets both time and date format changes and the per-minute clock tick. The registries are static
 * lists, so a listener stays referenced until it is unregistered or cleared.
 */
package com.valbevia.weather.forecast.weather;

import android.view.View;

import com.google.android.gms.ads.AdView;
import com.valbevia.weather.forecast.weather.callbacks.airquality.AirQualityListener;
import com.valbevia.weather.forecast.weather.callbacks.alert.AlertListener;
import com.valbevia.weather.forecast.weather.callbacks.banner.BannerPageListener;
import com.valbevia.weather.forecast.weather.callbacks.daily.DailyWeatherListener;
import com.valbevia.weather.forecast.weather.callbacks.hourly.HourlyWeatherListener;

import java.util.ArrayList;
import java.util.List;

/**
 * App-wide values: the shared ad views and ad unit ids, the list view modes, and the caches of
 * screens that redraw when a unit setting changes (each setting notifies its own cache).
 */
public class WeatherConstants {

    public static final String MODE_HOURLY = "MODE_HOURLY";
    public static final String MODE_DAILY = "MODE_DAILY";

    public static final String BANNER_AD_ID = "ca-app-pub-3940256099942544/6300978111";
    public static final String NATIVE_AD_ID = "ca-app-pub-3940256099942544/2247696110";
    // ad kinds for AdHelper.loadAd
    public static final int BANNER = 0;
    public static final int NATIVE = 1;
    public static final String exitAppKey = "EXIT_APP";

    /**
     * Static, so each ad view outlives the activity that created it and can be placed on another
     * screen; MainActivityTest finds dialogBannerView as the first child of the exit dialog's ad
     * container.
     */
    public static AdView bannerView;
    public static AdView pageBannerView;
    public static AdView dialogBannerView;
    public static AdView lockBannerAdView;
    public static View lockNativeAdView;

    public static boolean lockToggleInProgress;
    public static int viewCreatedCount;

    /** Once a minute (time tick): every screen redraws its clock. */
    public static final ClockUpdater clockUpdater = new ClockUpdater();

    public static class ClockUpdater {
        public void update() {
            // Walks a copy of RadarCache's list, reachable here because nested classes share
            // private access, so a listener may unregister inside updateClock without breaking the
            // loop.
            for (AirQualityListener listener : new ArrayList<>(RadarCache.listeners)) {
                listener.updateClock();
            }
        }
    }

    /** Temperature unit. */
    public static class AlertCache {
        /**
         * Listeners are called in registration order, and once each per notify because register
         * keeps duplicates out.
         */
        private static final List<AlertListener> listeners = new ArrayList<>();

        public static void register(AlertListener listener) {
            // contains compares with equals, so a listener already present, or one equal to it, is
            // not added twice, and one unregister call removes it fully.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        public static void unregister(AlertListener listener) {
            // Removing a listener that was never registered does nothing.
            listeners.remove(listener);
        }

        public static void clear() {
            listeners.clear();
        }

        public static void notifyListeners() {
            // A copy is walked so a listener that unregisters itself, or registers another, during
            // the callback causes no ConcurrentModificationException; a listener added during the
            // loop is first called on the next notify.
            for (AlertListener listener : new ArrayList<>(listeners)) {
                listener.onTemperatureUnitChanged();
            }
        }
    }

    /** Wind speed unit. */
    public static class ForecastCache {
        private static final List<BannerPageListener> listeners = new ArrayList<>();

        public static void register(BannerPageListener listener) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        public static void unregister(BannerPageListener listener) {
            listeners.remove(listener);
        }

        public static void clear() {
            listeners.clear();
        }

        public static void notifyListeners() {
            for (BannerPageListener listener : new ArrayList<>(listeners)) {
                listener.onWindSpeedUnitChanged();
            }
        }
    }

    /** 12/24-hour clock and date format. */
    public static class RadarCache {
        /**
         * One list serves the 12/24-hour setting, the date format and the clock:
         * onTimeFormatChanged, onDateFormatChanged and updateClock all go to these listeners.
         */
        private static final List<AirQualityListener> listeners = new ArrayList<>();

        public static void register(AirQualityListener listener) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        public static void unregister(AirQualityListener listener) {
            listeners.remove(listener);
        }

        public static void clearAll() {
            listeners.clear();
        }

        public static void notifyTimeFormatChanged() {
            for (AirQualityListener listener : new ArrayList<>(listeners)) {
                listener.onTimeFormatChanged();
            }
        }

        /**
         * Despite the generic name, this sends only onDateFormatChanged; the 12/24-hour change
         * goes through notifyTimeFormatChanged.
         */
        public static void notifyListeners() {
            for (AirQualityListener listener : new ArrayList<>(listeners)) {
                listener.onDateFormatChanged();
            }
        }
    }

    /** Pressure unit. */
    public static class PressureCache {
        /**
         * This registry and PrecipitationCache have no clear method, so their listeners leave only
         * through unregister.
         */
        private static final List<HourlyWeatherListener> listeners = new ArrayList<>();

        public static void register(HourlyWeatherListener listener) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        public static void unregister(HourlyWeatherListener listener) {
            listeners.remove(listener);
        }

        public static void notifyListeners() {
            for (HourlyWeatherListener listener : new ArrayList<>(listeners)) {
                listener.onPressureUnitChanged();
            }
        }
    }

    /** Precipitation unit. */
    public static class PrecipitationCache {
        private static final List<DailyWeatherListener> listeners = new ArrayList<>();

        public static void register(DailyWeatherListener listener) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        public static void unregister(DailyWeatherListener listener) {
            listeners.remove(listener);
        }

        public static void notifyListeners() {
            for (DailyWeatherListener listener : new ArrayList<>(listeners)) {
                listener.onPrecipitationUnitChanged();
            }
        }
    }
}
