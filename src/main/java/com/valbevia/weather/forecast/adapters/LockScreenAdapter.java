/*
 * Drives a two-page lock screen pager shown from a service. Page 0 is a compact banner with a
 * clock, current conditions, an hourly strip and an unlock bar. Page 1 is a detail page with
 * current readings, sun times, the moon phase, and hourly and daily lists. Both pages are filled
 * from the one WeatherEntity given at construction, using the unit and 12/24-hour preferences read
 * when each page is bound; stored temperatures are used as Fahrenheit and converted when Celsius
 * is chosen. The constructor registers a time-tick receiver that keeps the clock current until
 * unregisterTimeTick is called. It also registers with three caches, and destroyItem unregisters
 * from them.
 */
package com.valbevia.weather.forecast.adapters;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.valbevia.weather.forecast.AppConfig;
import com.valbevia.weather.forecast.R;
import com.valbevia.weather.forecast.database.PreferenceHelper;
import com.valbevia.weather.forecast.formatting.AdHelper;
import com.valbevia.weather.forecast.formatting.DateFormatter;
import com.valbevia.weather.forecast.formatting.ForecastHelper;
import com.valbevia.weather.forecast.formatting.NotificationHelper;
import com.valbevia.weather.forecast.formatting.WeatherUtils;
import com.valbevia.weather.forecast.models.Precipitation;
import com.valbevia.weather.forecast.models.weather.Currently;
import com.valbevia.weather.forecast.models.weather.DataDay;
import com.valbevia.weather.forecast.models.weather.DataHour;
import com.valbevia.weather.forecast.models.weather.WeatherEntity;
import com.valbevia.weather.forecast.service.ServiceLockScreen;
import com.valbevia.weather.forecast.weather.WeatherConstants;
import com.valbevia.weather.forecast.weather.listeners.ActionListener;
import com.valbevia.weather.forecast.weather.listeners.DisplaySettings;
import com.valbevia.weather.forecast.weather.callbacks.banner.BannerPageListener;
import com.valbevia.weather.forecast.weather.callbacks.alert.AlertListener;
import com.valbevia.weather.forecast.weather.callbacks.airquality.AirQualityListener;
import com.valbevia.weather.forecast.weather.customview.UnlockBar;
import com.valbevia.weather.forecast.weather.indicator.LockScreenEventListener;
import com.google.android.gms.ads.AdListener;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Objects;

/**
 * Serves as the pager adapter, as the object registered with the three caches, and as the listener
 * handed to each HourlyForecastAdapter it creates.
 */
public class LockScreenAdapter extends PagerAdapter implements DisplaySettings, BannerPageListener, AlertListener, AirQualityListener {

    /**
     * Fired from onAdOpened of both the banner and the native ad listeners, so it runs when the
     * user opens an ad, not when an ad finishes loading.
     */
    public interface LockScreenCallback{
        void onAdReady();
    }
    /**
     * Holds the Service passed to the constructor; it is used for inflating, for the receiver, for
     * the settings dialog and for every preference read.
     */
    private Context context;
    /**
     * May be null; every step that reads weather data checks this first, and the pages then keep
     * their inflated defaults.
     */
    private WeatherEntity weather;
    private ActionListener listener;
    private LockScreenCallback callback;
    private LockScreenEventListener eventListener;
    private String address;
    /**
     * Used only by the settings dialog, to ask whether the system currently allows notifications.
     */
    private ForecastHelper notificationChecker;
    private ViewPager pager;
    /**
     * Set in instantiateItem; setAddress uses them to look up its text views when the holder has
     * not stored them yet.
     */
    View homeView;
    View bannerView;
    /**
     * Null until the banner page is bound, so updateClock does nothing before then.
     */
    private TextView timeText;
    private TextView periodText;
    // offset of the location's time zone, in milliseconds
    private int timeOffset = 0;

    /**
     * Order matters here: the fields used by the ad listeners and by the bind methods are set
     * before the ads are requested. The receiver registered below stays active until
     * unregisterTimeTick is called.
     */
    public LockScreenAdapter(
            Service context,
            WeatherEntity weather,
            String address,
            ActionListener listener,
            LockScreenCallback callback,
            LockScreenEventListener eventListener,
            ForecastHelper notificationChecker,
            ViewPager pager) {
        this.context = context;
        this.weather = weather;
        this.listener = listener;
        this.callback = callback;
        this.eventListener = eventListener;
        this.address = address;
        // The registrations happen only here, so a page rebuilt after destroyItem has unregistered
        // the adapter does not register it again.
        WeatherConstants.AlertCache.register(this);
        WeatherConstants.ForecastCache.register(this);
        WeatherConstants.RadarCache.register(this);
        this.notificationChecker = notificationChecker;
        this.pager = pager;
        // ACTION_TIME_TICK is sent once a minute and reaches only receivers registered at runtime,
        // so updateClock runs each minute while this registration lasts.
        context.registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        if (AppConfig.adsEnabled) {
            loadBannerAd();
            loadNativeAd();
        }
        if (weather != null) {
            try {
                // The offset is in hours as text. For example "5.5" gives 5.5 * 60 * 60 * 1000 =
                // 19,800,000 ms, and "-3" gives -10,800,000 ms. Text that cannot be parsed leaves
                // the value at 0.
                this.timeOffset = (int) (Float.parseFloat(weather.getOffset()) * 60 * 60 * 1000);
            } catch (NumberFormatException nfe) {
                // default to 0 offset
            }
        }
    }

    /**
     * The owner should call this once when it is done with the adapter. A second call makes the
     * framework throw because the receiver is no longer registered; the exception is caught and
     * printed.
     */
    public void unregisterTimeTick() {
        try {
            context.unregisterReceiver(timeTickReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Left empty: the pages read the unit and format preferences only when they are bound.
     */
    @Override
    public void onTemperatureUnitChanged() {

    }

    @Override
    public void onWindSpeedUnitChanged() {

    }

    /**
     * Writes the device's current time into the banner clock. timeOffset is not applied here,
     * unlike the sun times and the hourly list.
     */
    @Override
    public void updateClock() {

        if (timeText != null && periodText != null) {
            try {
                // The setting is stored as text, and any value other than "true", including a
                // missing one, selects 24-hour mode.
                if (!Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context))) {
                    timeText.setText(UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                    // The period view is cleared in 24-hour mode so that no AM/PM marker from an
                    // earlier 12-hour update is left behind.
                    periodText.setText("");
                } else {
                    String time = UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm");
                    String period = UtilsLib.getDateTime(System.currentTimeMillis(), "a");
                    timeText.setText(time);
                    periodText.setText(period);
                }
            } catch (Exception ex) {
                // Formatting failures are only logged, and the clock keeps its previous text.
                DebugLog.loge(ex);
            }
        }
    }

    @Override
    public void onDateFormatChanged() {

    }

    @Override
    public void onTimeFormatChanged() {

    }

    /**
     * Builds the medium banner ad into a static field on WeatherConstants, so the view outlives
     * this adapter; bindHomeView then attaches it to the detail page. The view is hidden if
     * loading fails and shown once an ad loads.
     */
    private void loadBannerAd() {
        if (AppConfig.adsEnabled) {
            String unitId = context.getString(R.string.banner_medium_ad_lock_screen);
            // The test flag takes precedence over the production unit id read just above.
            if (AppConfig.testAds) {
                unitId = context.getString(R.string.banner_test_id);
            }
            WeatherConstants.lockBannerAdView = AdHelper.createBannerAd(context, unitId, new AdListener() {

                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    WeatherConstants.lockBannerAdView.setVisibility(View.GONE);
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    WeatherConstants.lockBannerAdView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    if (callback != null) {
                        callback.onAdReady();
                    }
                }
            });
        }
    }

    /**
     * Builds the native ad into a static field on WeatherConstants; bindBannerView attaches it to
     * the banner page's left layout. Its visibility follows load success or failure.
     */
    private void loadNativeAd() {
        if (AppConfig.adsEnabled) {
            WeatherConstants.lockNativeAdView = AdHelper.createNativeAd(context, new AdListener() {
                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    // The null check means a callback that arrives while the static field is null
                    // does nothing.
                    if (WeatherConstants.lockNativeAdView != null) {
                        WeatherConstants.lockNativeAdView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    if (WeatherConstants.lockNativeAdView != null) {
                        WeatherConstants.lockNativeAdView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    if (callback != null) {
                        callback.onAdReady();
                    }
                }
            });
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page View itself as its key, so a plain identity check
        // matches a view to its page.
        return view == object;
    }

    /**
     * Runs updateClock on every minute tick. It is registered in the constructor and removed only
     * through unregisterTimeTick.
     */
    private BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            updateClock();
        }
    };

    @Override
    public int getCount() {
        // Fixed at two, matching the two cases handled in instantiateItem.
        return 2;
    }

    @SuppressLint("InflateParams")
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View result=null;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        switch (position) {
            case 0:
                assert inflater != null;
                bannerView = inflater.inflate(R.layout.fragment_lock_screen_banner, null);
                result=bannerView;
                // Inserting at index 0 keeps the banner ahead of the detail page among the
                // container's children.
                container.addView(bannerView, 0);
                bannerHolder = new LockScreenHolder();
                bindBannerView(bannerView, bannerHolder);
                break;
            case 1:
                assert inflater != null;
                homeView = inflater.inflate(R.layout.fragment_lock_screen_home, null);
                result=homeView;
                container.addView(homeView, 1);
                homeHolder = new LockScreenHolder();
                bindHomeView(homeView, homeHolder);
                break;
        }
        return result;
    }

    /**
     * Each holder is null until its page has been instantiated, and setAddress checks for that.
     */
    LockScreenHolder bannerHolder;
    LockScreenHolder homeHolder;

    /**
     * Stores the new address first, so later binds use it even if the view updates below fail. It
     * then updates whichever of the two pages already exists.
     */
    public void setAddress(String address) {
        this.address = address;
        try {
            DebugLog.loge(address);
            if (bannerHolder != null) {
                // The lookup is repeated here because a holder may not have the view yet. For
                // example, when weather was null, bindHomeView stores no views at all, so
                // homeHolder.nameText is still null.
                if (bannerHolder.addressText == null) {
                    bannerHolder.addressText = (TextView) bannerView.findViewById(R.id.tv_address_lock);
                }
                bannerHolder.addressText.setText(address);
            }
            if (homeHolder != null) {
                if (homeHolder.nameText == null) {
                    homeHolder.nameText = (TextView) homeView.findViewById(R.id.tv_name_lock);
                }
                homeHolder.nameText.setText(address);
            }
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }

    /**
     * One holder type serves both pages; each bind method fills only the fields for its own
     * layout, and the rest stay null.
     */
    private class LockScreenHolder {
        TextView addressText, nameText;
        TextView summaryDetailText, windDetailText, temperatureDetailText, temperatureTypeDetailText,
                maxTemperatureDetailText, minTemperatureDetailText, windSpeedDetailText, summaryText,
                temperatureTypeText, hourTimeText, homeTimeTypeText, dateText, temperatureText, maxTemperatureText, minTemperatureText, windSpeedText;
        TextView humidityText, precipitationText, feelsLikeText, sunriseText, dewPointText, cloudCoverText,
                pressureText, sunsetText, chanceOfRainText, uvIndexText, moonPhaseText;
        LinearLayout nativeAdTopLayout, nativeAdBottomLayout, leftLayout, adsBannerLayout;
        ImageView thumbnailIcon, cameraButton, settingButton;
        UnlockBar unlockBar;

        ImageView moonPhaseIcon, precipIcon, weatherIcon;

        RecyclerView hourRecycler, dayRecycler;
        RecyclerView bannerHourRecycler;
        ImageView shareButton, rateButton;

        /**
         * Created on first use by showSettingsDialog and reused on later opens.
         */
        private Dialog settingsDialog;
    }

    @SuppressLint({"DefaultLocale", "ClickableViewAccessibility"})
    private void bindHomeView(final View parentView, final LockScreenHolder holder) {
        if (weather != null) {
            int iconId = WeatherUtils.getWeatherIconResource(weather.getCurrently().getIcon());
            // A summary containing "Humid" replaces the mapped icon with the humidity drawable on
            // both icon views.
            if (weather.getCurrently().getSummary().contains("Humid")) {
                iconId = R.drawable.humidity;
            }
            // Both settings are stored as text; any value other than "true" means Celsius and
            // 24-hour time.
            final boolean useFahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_TEMPERATURE", context));
            boolean is12h = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
            holder.adsBannerLayout = (LinearLayout) parentView.findViewById(R.id.ll_ads_banner_lock_screen);
            holder.nativeAdTopLayout = (LinearLayout) parentView.findViewById(R.id.ll_native_adview_lock_top);
            holder.nativeAdBottomLayout = (LinearLayout) parentView.findViewById(R.id.ll_native_adview_lock_botton);
            holder.temperatureDetailText = (TextView) parentView.findViewById(R.id.tv_temperature_lock_details);
            holder.temperatureTypeDetailText = (TextView) parentView.findViewById(R.id.tv_type_temperature_details);
            holder.maxTemperatureDetailText = (TextView) parentView.findViewById(R.id.tv_temperature_max_lock_details);
            holder.minTemperatureDetailText = (TextView) parentView.findViewById(R.id.tv_temperature_min_lock_details);
            holder.windDetailText = (TextView) parentView.findViewById(R.id.tv_wind_details);
            holder.windSpeedDetailText = (TextView) parentView.findViewById(R.id.tv_wind_speed_details);
            holder.summaryDetailText = (TextView) parentView.findViewById(R.id.tv_summary_details);
            holder.precipIcon = (ImageView) parentView.findViewById(R.id.iv_precip_type_lock_details);
            holder.dayRecycler = (RecyclerView) parentView.findViewById(R.id.rv_day_lock_details);
            holder.hourRecycler = (RecyclerView) parentView.findViewById(R.id.rv_hour_lock_details);
            holder.nameText = (TextView) parentView.findViewById(R.id.tv_name_lock);
            holder.humidityText = (TextView) parentView.findViewById(R.id.tvHumidity);
            holder.precipitationText = (TextView) parentView.findViewById(R.id.tvPrecipitation);
            holder.feelsLikeText = (TextView) parentView.findViewById(R.id.tvWillHome);
            holder.sunriseText = (TextView) parentView.findViewById(R.id.tvSunrise);
            holder.dewPointText = (TextView) parentView.findViewById(R.id.tvDewPoint);
            holder.cloudCoverText = (TextView) parentView.findViewById(R.id.tvCloudCover);
            holder.pressureText = (TextView) parentView.findViewById(R.id.tvPressure);
            holder.sunsetText = (TextView) parentView.findViewById(R.id.tvSunset);
            holder.chanceOfRainText = (TextView) parentView.findViewById(R.id.tv_chance_of_rain);
            holder.uvIndexText = (TextView) parentView.findViewById(R.id.tv_uv_index);
            holder.moonPhaseText = (TextView) parentView.findViewById(R.id.tv_moon_phases);
            holder.moonPhaseIcon = (ImageView) parentView.findViewById(R.id.iv_moon_phases);
            holder.weatherIcon = (ImageView) parentView.findViewById(R.id.ivWeatherHome);
            holder.shareButton = (ImageView) parentView.findViewById(R.id.iv_share_details_lock);
            holder.rateButton = (ImageView) parentView.findViewById(R.id.iv_rate_details_lock);
            // The detail page hosts the banner ad created in loadBannerAd.
            AdHelper.addAdView(holder.adsBannerLayout, WeatherConstants.lockBannerAdView);

            final Currently currently = weather.getCurrently();
            ArrayList<DataDay> dailies = weather.getDaily().getData();
            ArrayList<DataHour> hours = weather.getHourly().getData();
            DataDay today = weather.getDaily().getData().get(0);
            String timeZone = weather.getTimezone();
            holder.nameText.setText(address);
            holder.nameText.setSelected(true);
            // Share and rate both pass their view to the listener with true; the settings dialog's
            // Done button passes false.
            holder.shareButton.setOnClickListener(v -> listener.onViewClicked(v, true));
            holder.rateButton.setOnClickListener(v -> listener.onViewClicked(v, true));
            // The fraction is scaled to a percent and rounded, so a cloud cover of 0.42 becomes
            // "42 %". Humidity below follows the same rule.
            holder.cloudCoverText.setText(String.format("%s %%", String.valueOf(Math.round(currently.getCloudCover() * 100.0))));
            holder.precipIcon.setImageResource(iconId);
            holder.weatherIcon.setImageResource(iconId);
            holder.humidityText.setText(String.format("%s %%", String.valueOf(Math.round(currently.getHumidity() * 100.0))));
            // The pressure is rounded to a whole number, so 1013.4 is shown as 1013 followed by
            // the unit_mbar string.
            holder.pressureText.setText(String.format("%s %s", String.valueOf(Math.round(currently.getPressure())), context.getString(R.string.unit_mbar)));
            // The stored dew point is shown as is when Fahrenheit is chosen and converted
            // otherwise.
            holder.dewPointText.setText(String.valueOf(Math.round(useFahrenheit ? currently.getDewPoint() : WeatherUtils.fahrenheitToCelsius(currently.getDewPoint()))));
            holder.summaryDetailText.setText(WeatherUtils.getLocalizedSummary(currently.getSummary(), context));
            holder.windDetailText.setText(WeatherUtils.getWindDirection(currently.getWindBearing(), context));
            holder.uvIndexText.setText(WeatherUtils.getUvIndexDescription(context, currently.getUvIndex()));
            // The moon phase is stored as text on today's entry and parsed to a double both for
            // the name and for the icon.
            holder.moonPhaseText.setText(WeatherUtils.getMoonPhaseName(Double.parseDouble(weather.getDaily().getData().get(0).getMoonPhase()), context));
            holder.moonPhaseIcon.setImageResource(WeatherUtils.getMoonPhaseIcon(Double.parseDouble(weather.getDaily().getData().get(0).getMoonPhase())));
            StringBuilder sb = new StringBuilder();
            sb.append("(").append(WeatherUtils.getPrecipTypeName(context, currently.getPrecipType())).append(")");
            try {
                // A null probability is treated as "0"; e.g. "0.35" gives 35, so the text reads
                // "(type) 35%". Unparsable text falls back to 0.
                sb.append(" ").append((int) (Float.parseFloat(currently.getPrecipProbability() == null ? "0" : currently.getPrecipProbability()) * 100));
            } catch (NumberFormatException ex) {
                sb.append("0");
            }
            sb.append("%");

            // trim drops surrounding spaces from the assembled "(type) NN%" text.
            holder.chanceOfRainText.setText(sb.toString().trim());

            if (!is12h)
            {
                // Sunrise and sunset are stored in seconds, so they are multiplied by 1000L to get
                // milliseconds; for example 1,500,000,000 s becomes 1,500,000,000,000 ms. The
                // location offset is passed along with them.
                holder.sunriseText.setText(DateFormatter.formatTime(weather.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffset, "HH:mm"));
                holder.sunsetText.setText(DateFormatter.formatTime(weather.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffset, "HH:mm"));
            }
            else
            {
                holder.sunriseText.setText(DateFormatter.formatTime(weather.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffset, "hh:mm a"));
                holder.sunsetText.setText(DateFormatter.formatTime(weather.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffset, "hh:mm a"));
            }

            // This pattern prints up to six decimals and drops trailing zeros, so 0.25 prints as
            // "0.25" and 3.0 as "3".
            DecimalFormat decimalFormat = new DecimalFormat("#0.######");
            holder.windSpeedDetailText.setText(WeatherUtils.formatWindSpeed(context, currently.getWindSpeed()));
            // The unit setting defaults to mm, so a missing value takes the converting branch. The
            // other branch shows the stored intensity unconverted with the inch unit.
            if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
                holder.precipitationText.setText(String.valueOf(decimalFormat.format(WeatherUtils.convertPrecipitationToMm(currently.getPrecipIntensity())) + " " + context.getString(R.string.unit_mm)));
            } else {
                holder.precipitationText.setText(String.format("%s %s", String.valueOf(decimalFormat.format(currently.getPrecipIntensity())), context.getString(R.string.unit_in)));
            }

            // In Fahrenheit the stored values are only rounded. The unit letter is a bare "f" or
            // "c" that the layout shows next to the number.
            if (useFahrenheit) {
                holder.feelsLikeText.setText(String.format("%d", Math.round(currently.getApparentTemperature())));
                holder.temperatureTypeDetailText.setText("f");
                holder.temperatureDetailText.setText(String.format("%d", Math.round(currently.getTemperature())));
                holder.minTemperatureDetailText.setText(String.format("%d", Math.round(today.getTemperatureMin())));
                holder.maxTemperatureDetailText.setText(String.format("%d", Math.round(today.getTemperatureMax())));
            } else {
                holder.feelsLikeText.setText(String.format("%d", Math.round(WeatherUtils.fahrenheitToCelsius(currently.getApparentTemperature()))));
                holder.temperatureTypeDetailText.setText("c");
                // Only a current Celsius temperature that rounds to 1 through 9 gets a leading
                // zero, so a value rounding to 5 reads "05". Zero, negative values, values of 10
                // or more, and the min and max are not padded.
                if ((Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) < 10 & Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0)) {
                    holder.temperatureDetailText.setText(String.format("0%d", Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()))));
                } else {
                    holder.temperatureDetailText.setText(String.format("%d", Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()))));
                }
                holder.minTemperatureDetailText.setText(String.format("%d", Math.round(WeatherUtils.fahrenheitToCelsius((today.getTemperatureMin())))));
                holder.maxTemperatureDetailText.setText(String.format("%d", (Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax())))));
            }
            // The hourly list gets the location offset and the 12/24-hour choice and reports back
            // to this adapter.
            HourlyForecastAdapter hourlyForecastAdapter = new HourlyForecastAdapter(context, hours, timeOffset, useFahrenheit, is12h, null, this);
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
            holder.hourRecycler.setLayoutManager(mLayoutManager);
            holder.hourRecycler.setItemAnimator(new DefaultItemAnimator());
            holder.hourRecycler.setAdapter(hourlyForecastAdapter);
            hourlyForecastAdapter.notifyDataSetChanged();
            // The daily list is given the time zone name instead of the numeric offset.
            DailyAdapter dailyForecastAdapter = new DailyAdapter(context, dailies, timeZone, useFahrenheit, null, null);
            LinearLayoutManager verticalLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
            holder.dayRecycler.setLayoutManager(verticalLayoutManager);
            holder.dayRecycler.setItemAnimator(new DefaultItemAnimator());
            // Nested scrolling is turned off so the daily list moves with its scrolling parent. On
            // Android M and later it also gets a minimum height of 600 pixels.
            holder.dayRecycler.setNestedScrollingEnabled(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                holder.dayRecycler.setMinimumHeight(600);
            }
            holder.dayRecycler.setAdapter(dailyForecastAdapter);
            dailyForecastAdapter.notifyDataSetChanged();
            // Each touch on the hourly list is first reported to eventListener, then passed to the
            // list's own onTouchEvent, whose result is returned so scrolling still works.
            holder.hourRecycler.setOnTouchListener((v, event) -> {
                if (eventListener != null) {
                    eventListener.onHourListTouched();
                }
                return holder.hourRecycler.onTouchEvent(event);
            });
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindBannerView(final View parentView, final LockScreenHolder holder) {
        try {
            final boolean useFahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_TEMPERATURE", context));
            boolean is12h = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
            holder.leftLayout = (LinearLayout) parentView.findViewById(R.id.ll_native_lock_left);
            holder.summaryText = (TextView) parentView.findViewById(R.id.tv_summary_lock);
            holder.temperatureTypeText = (TextView) parentView.findViewById(R.id.tv_type_temperate_lock);
            holder.hourTimeText = (TextView) parentView.findViewById(R.id.tv_time_hour_lock);
            holder.homeTimeTypeText = (TextView) parentView.findViewById(R.id.tv_type_time_lock_home);
            holder.dateText = (TextView) parentView.findViewById(R.id.tv_time_day_lock);
            holder.temperatureText = (TextView) parentView.findViewById(R.id.tv_temperature_lock);
            holder.maxTemperatureText = (TextView) parentView.findViewById(R.id.tv_temperature_max_lock);
            holder.minTemperatureText = (TextView) parentView.findViewById(R.id.tv_temperature_min_lock);
            holder.windSpeedText = (TextView) parentView.findViewById(R.id.tv_wind_speed);
            holder.thumbnailIcon = (ImageView) parentView.findViewById(R.id.iv_thumbnail_weather);
            holder.bannerHourRecycler = (RecyclerView) parentView.findViewById(R.id.rv_hour_weather);
            holder.settingButton = (ImageView) parentView.findViewById(R.id.iv_setting_lock);
            holder.cameraButton = (ImageView) parentView.findViewById(R.id.iv_camera_lock);
            holder.addressText = (TextView) parentView.findViewById(R.id.tv_address_lock);
            holder.unlockBar = (UnlockBar) parentView.findViewById(R.id.iv_unlock);
            // The banner page hosts the native ad created in loadNativeAd.
            AdHelper.addAdView(holder.leftLayout, WeatherConstants.lockNativeAdView);

            // These two fields are what updateClock writes to, so the clock only updates once
            // the banner page has been bound.
            timeText = holder.hourTimeText;
            periodText = holder.homeTimeTypeText;


            // Resets the unlock bar each time the page is bound so a new page does not start in a
            // moved state.
            holder.unlockBar.reset();

            holder.unlockBar.setOnUnlockListener(new UnlockBar.OnUnlockListener() {
                @Override
                public void onUnlock() {
                    if (eventListener != null) {
                        // A completed unlock gesture is passed to eventListener, which owns
                        // dismissing the lock screen.
                        eventListener.unlock();
                    }
                }
            });

            holder.unlockBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    eventListener.onUnlockBarTouched();
                    // Returning false leaves the event unconsumed, so the bar still handles the
                    // drag itself after the touch is reported.
                    return false;
                }
            });

            holder.settingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click is reported to the listener before the settings dialog opens.
                    listener.onViewClicked(v, true);
                    showSettingsDialog(holder, v);
                }
            });

            holder.cameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onViewClicked(v, true);
                }
            });

            if (weather != null) {
                final Currently currently = weather.getCurrently();
                // Today's values come from the first daily entry, so the daily list must not be
                // empty.
                DataDay today = weather.getDaily().getData().get(0);
                int icon = WeatherUtils.getWeatherIconResource(currently.getIcon());
                if (currently.getSummary().contains("Humid")) {
                    icon = R.drawable.humidity;
                }
                // The rest of the banner is filled only when weather is present; the controls
                // above are wired either way. The whole method sits inside a try block, so any
                // failure is logged and leaves the page partly filled.
                holder.unlockBar.setContentDescription("Gif");
                holder.addressText.setText(address);
                // The date shows the device's current time, not the location's offset.
                holder.dateText.setText(WeatherUtils.formatDate(context, System.currentTimeMillis()));
                holder.summaryText.setText(WeatherUtils.getLocalizedSummary(currently.getSummary(), context));
                holder.thumbnailIcon.setImageResource(icon);
                // Called here because timeText and periodText were set above, so the clock shows
                // at once instead of waiting for the next minute tick.
                updateClock();
                holder.windSpeedText.setText(WeatherUtils.formatWindSpeed(context, currently.getWindSpeed()));

                if (useFahrenheit) {
                    holder.temperatureText.setText("" + Math.round(currently.getTemperature()));
                    holder.minTemperatureText.setText(String.valueOf(Math.round(today.getTemperatureMin())));
                    holder.maxTemperatureText.setText(String.valueOf(Math.round(today.getTemperatureMax())));
                    holder.temperatureTypeText.setText("f");
                } else {
                    holder.temperatureTypeText.setText("c");
                    // Uses the same leading-zero rule as the detail page: only a Celsius value
                    // rounding to 1 through 9 is padded, so 5 reads "05".
                    if ((Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) < 10 & Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0)) {
                        holder.temperatureText.setText("0" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())));
                    } else {
                        holder.temperatureText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())));
                    }
                    holder.minTemperatureText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMin()))));
                    holder.maxTemperatureText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax()))));
                }
                ArrayList<DataHour> hours = weather.getHourly().getData();
                // The banner's hourly strip uses the same adapter and settings as the detail
                // page's hourly list.
                HourlyForecastAdapter hourlyForecastAdapter = new HourlyForecastAdapter(context, hours, timeOffset, useFahrenheit, is12h, null, this);
                LinearLayoutManager mLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
                holder.bannerHourRecycler.setLayoutManager(mLayoutManager);
                holder.bannerHourRecycler.setItemAnimator(new DefaultItemAnimator());
                holder.bannerHourRecycler.setAdapter(hourlyForecastAdapter);
                hourlyForecastAdapter.notifyDataSetChanged();
            }
        } catch (Exception ex) {
            // Any failure during binding is logged, and the page keeps whatever was filled before
            // it.
            DebugLog.loge(ex);
        }
    }

    /**
     * Opens the lock screen settings dialog. The dialog is built once per holder, while the toggle
     * states and the Done handler are set again on every open, so the dialog always starts from
     * the stored preferences.
     */
    private void showSettingsDialog(final LockScreenHolder holder, View v) {
        if (holder.settingsDialog == null) {
            holder.settingsDialog = new Dialog(context);
            Window window = holder.settingsDialog.getWindow();
            // The transparent window background lets the inflated layout draw its own frame.
            Objects.requireNonNull(window).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            assert inflater != null;
            View dialogView = inflater.inflate(R.layout.dialog_lock_screen_settings, null);
            // requestFeature has to run before setContentView, or the framework throws.
            holder.settingsDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // The context is a Service with no activity window, so the dialog gets an overlay
            // window type: TYPE_APPLICATION_OVERLAY from Android O and TYPE_SYSTEM_ALERT before
            // it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                holder.settingsDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            } else {
                holder.settingsDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }
            holder.settingsDialog.setContentView(dialogView);
            holder.settingsDialog.setCancelable(true);
            WeatherUtils.resizeDialog(context, dialogView, 90, -1);
        }
        final ToggleButton swLockScreen = (ToggleButton) holder.settingsDialog.findViewById(R.id.tg_lock_screen_menu);
        final ToggleButton swNotificationScreen = (ToggleButton) holder.settingsDialog.findViewById(R.id.tg_notifi_screen_menu);
        final TextView doneButton = (TextView) holder.settingsDialog.findViewById(R.id.tvDoneLock);
        // The notification setting is stored as text and the lock screen setting as a boolean, so
        // they are read with different helpers.
        swNotificationScreen.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_NOTIFICATION", context)));
        swLockScreen.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context));
        // The notification toggle can be changed only while the system allows notifications.
        if (notificationChecker.areNotificationsEnabled()) {
            swNotificationScreen.setClickable(true);
        } else {
            swNotificationScreen.setClickable(false);
        }
        // Setting the listener again on each open replaces the earlier one, so a reused dialog
        // reads the toggles as they are now.
        doneButton.setOnClickListener(view -> {
            listener.onViewClicked(view, false);
            holder.settingsDialog.dismiss();
            // Done always dismisses the dialog and sends the unlock broadcast, whatever the
            // toggles show.
            sendUnlockBroadcast();
            // The notification choice is saved only when notifications are allowed; otherwise a
            // toast is shown and the stored value is left unchanged.
            if (notificationChecker.areNotificationsEnabled()) {
                if (swNotificationScreen.isChecked()) {
                    NotificationHelper.enableDailyNotification(context);
                    PreferenceHelper.saveStringSPR("KEY_NOTIFICATION", "true", context);
                } else {
                    NotificationHelper.disableDailyNotification(context);
                    PreferenceHelper.saveStringSPR("KEY_NOTIFICATION", "false", context);
                }
            } else {
                Toast.makeText(context, R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
            }
            // Only the unchecked state is acted on: it saves false, stops the lock screen service
            // and unlocks. A checked toggle writes nothing.
            if (!swLockScreen.isChecked()) {
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, context);
                stopLockService();
                eventListener.unlock();
            }
        });
        holder.settingsDialog.show();
    }

    /**
     * Stops ServiceLockScreen through the same context that hosts this adapter.
     */
    private void stopLockService() {
        context.stopService(new Intent(context, ServiceLockScreen.class));
    }

    private void sendUnlockBroadcast() {
        // Sent as an implicit broadcast with a custom action; any receiver registered for that
        // action string gets it.
        Intent i = new Intent("com.valbevia.weather.forecast.unlock");
        context.sendBroadcast(i);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        WeatherConstants.AlertCache.unregister(this);
        WeatherConstants.ForecastCache.unregister(this);
        WeatherConstants.RadarCache.unregister(this);
    }
}
