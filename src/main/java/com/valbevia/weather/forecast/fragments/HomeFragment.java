/*
 * Shows the weather for one saved address inside a fragment. updateAddress either swaps in an ad
 * page, or draws the cached weather for the address and fetches fresh data when the cache is
 * missing or stale. Fetched replies arrive in onSuccess, are parsed, stored per address and handed
 * to updateUi. updateUi fills the current, detail, hourly and daily views and keeps currently,
 * today, the two lists, timezone and offsetMillis as shared state. The unit and format callbacks
 * reuse that state to rewrite only the affected texts, and clicks open other fragments or dialogs
 * built from it. initViews must run before any of these, since they all write to the views it
 * binds.
 */
package com.valbevia.weather.forecast.fragments;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.valbevia.weather.forecast.MainActivity;
import com.valbevia.weather.forecast.R;
import com.valbevia.weather.forecast.adapters.DailyAdapter;
import com.valbevia.weather.forecast.adapters.HourlyForecastAdapter;
import com.valbevia.weather.forecast.formatting.AdHelper;
import com.valbevia.weather.forecast.formatting.AppState;
import com.valbevia.weather.forecast.formatting.DateFormatter;
import com.valbevia.weather.forecast.formatting.WeatherUtils;
import com.valbevia.weather.forecast.formatting.WidgetBackgrounds;
import com.valbevia.weather.forecast.database.ApplicationModules;
import com.valbevia.weather.forecast.database.Preference;
import com.valbevia.weather.forecast.database.PreferenceHelper;
import com.valbevia.weather.forecast.models.Location.Address;
import com.valbevia.weather.forecast.models.Precipitation;
import com.valbevia.weather.forecast.models.Pressure;
import com.valbevia.weather.forecast.models.WindSpeed;
import com.valbevia.weather.forecast.models.weather.Currently;
import com.valbevia.weather.forecast.models.weather.DataDay;
import com.valbevia.weather.forecast.models.weather.DataHour;
import com.valbevia.weather.forecast.models.weather.WeatherEntity;
import com.valbevia.weather.forecast.network.RequestType;
import com.valbevia.weather.forecast.network.WeatherFetcher;
import com.valbevia.weather.forecast.weather.WeatherConstants;
import com.valbevia.weather.forecast.weather.listeners.ActionListener;
import com.valbevia.weather.forecast.weather.listeners.BackListener;
import com.valbevia.weather.forecast.weather.listeners.DisplaySettings;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Serves as its own swipe listener and as the click listener for the more-links and detail texts,
 * and it passes itself as both listener arguments to the hourly and daily adapters.
 */
public class HomeFragment extends WeatherBaseFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, BackListener, DisplaySettings, ActionListener {
    /**
     * Replaced by the serialized argument in onCreateView and by each updateAddress call; the
     * cache key, fetch coordinates and toolbar title are all derived from it.
     */
    private Address address = new Address();
    private SwipeRefreshLayout swipeRefresh;
    /**
     * These start as empty placeholder objects so the unit callbacks and onClick can read them
     * before the first updateAddress; updateUi replaces all four with the entity's values.
     */
    private Currently currently = new Currently();
    private DataDay today = new DataDay();
    private ArrayList<DataHour> hourlyData = new ArrayList<>();
    private ArrayList<DataDay> dailyData = new ArrayList<>();
    private RecyclerView hourlyRecycler, dailyRecycler;
    private HourlyForecastAdapter hourlyAdapter;
    private DailyAdapter dailyAdapter;
    private ImageView precipIcon, weatherIcon, shareButton, rateButton;
    private TextView temperatureText, temperatureUnitText, dateText, maxTempText, minTempText, hourText, hourTypeText,
            rainProbabilityText, windText, summaryText, humidityText, precipitationText, apparentTempText,
            sunriseText, dewPointText, cloudCoverText, uvIndexText, pressureText, sunsetText, currentlyText,
            detailText, chanceOfRainText, moonPhaseText;
    private ImageView moonPhaseIcon;
    private LinearLayout weatherLayout, detailLayout, currentlyLayout, locationLayout;
    private LinearLayout nativeAdLayout, bottomAdLayout, adsTwoLayout;
    private RelativeLayout adsLayout;
    private LinearLayout nativeBottomAdLayout;
    /**
     * Set only by updateUi, so onTimeFormatChanged treats null as "nothing drawn yet"; it is also
     * passed to the daily adapter and to the daily and hourly screens.
     */
    private String timezone;
    /**
     * Milliseconds added to times so they display in the address's local time; computed in
     * updateUi and passed to the formatter, the adapters, the dialogs and the forecast screens.
     */
    private int offsetMillis = 0;
    /**
     * The last entity drawn by updateUi. fetchWeather redraws fresh cache only while this is still
     * null, and onItemClick and the detail dialog read from it.
     */
    private WeatherEntity weatherEntity;
    private WeatherFetcher presenter;
    private WeatherDialogs detailDialog;
    private View rootView;
    /**
     * Read from the activity's networkFailed flag in onCreateView and applied by setRateHidden at
     * the end of initViews.
     */
    private boolean rateHidden = false;
    private ScrollView weatherScroll, adsScroll;
    /**
     * Set by updateAddress; while true, updateUi also writes each drawn entity to shared
     * preferences under a fixed key.
     */
    private boolean saveToDb;

    /**
     * Fragments need a public no-argument constructor so the system can recreate them; newInstance
     * supplies the arguments.
     */
    public HomeFragment() {
    }

    /**
     * Static instance method for creating a new HomeFragment object
     *
     * @param address  Address to be loaded
     * @param saveToDb Flag stored under the "Load" argument
     * @return HomeFragment object
     */
    public static HomeFragment newInstance(Address address, boolean saveToDb) {
        HomeFragment home = new HomeFragment();
        Bundle args = new Bundle();
        args.putBoolean("Load", saveToDb);
        // Stored as fragment arguments, the address is read back in onCreateView and is kept when
        // the system recreates the fragment.
        args.putSerializable("Address", address);
        home.setArguments(args);
        return home;
    }

    /**
     * Inflates the layout, binds the views, sets the lock text, reads the address argument and
     * creates the fetcher; no weather is loaded here, that begins with updateAddress.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        // The context is cast to MainActivity only to read networkFailed; if the cast or the read
        // throws, rateHidden stays false and the rate button stays visible.
        try {
            MainActivity activity = (MainActivity) getContext();
            rateHidden = activity.networkFailed;
        } catch (Exception e) {
        }
        initViews();

        // The lock text is hidden only when more than three addresses are saved, and a null list
        // counts as none. For example, four saved addresses hide it and three show it.
        if (Preference.getAddressList(getContext()) != null && Preference.getAddressList(getContext()).size() > 3) {
            mainActivity.getLockText().setVisibility(View.GONE);
        } else {
            mainActivity.getLockText().setVisibility(View.VISIBLE);
        }

        // The address comes from the "Address" argument that newInstance sets.
        assert getArguments() != null;
        address = (Address) getArguments().getSerializable("Address"); //get arguments
        // Created once per view; fetchWeather sends its weather requests through it, and onSuccess
        // and onError clear its pending flag.
        presenter = new WeatherFetcher(this);

        return rootView;
    }

    /**
     * Switches the fragment to a new address; a null address is ignored. An ad-view address shows
     * the ad page and loads a banner and a native ad. Any other address draws its cached weather
     * at once and also fetches when there is no cache or the cache is older than 30 minutes
     * (1800000 ms). For example, a cache written 40 minutes ago is drawn and refreshed, while one
     * written 10 minutes ago is only drawn. Must run after onCreateView, because it uses the bound
     * layouts.
     */
    public void updateAddress(Address address, boolean saveToDb) {
        if (address == null) {
            return;
        }

        this.address = address;
        this.saveToDb = saveToDb;
        boolean isAdView = this.address.isAdView(); // add Ads or not

        assert mainActivity != null;
        // Repeats the lock-text rule from onCreateView for each new address.
        if (Preference.getAddressList(getContext()) != null && Preference.getAddressList(getContext()).size() > 3) {
            mainActivity.getLockText().setVisibility(View.GONE);
        } else {
            mainActivity.getLockText().setVisibility(View.VISIBLE);
        }

        //prepare fragment view
        if ((this.address.getFormatted_address() == null || this.address.getFormatted_address().isEmpty()) && this.address.isCurrentAddress) {
            this.address.setFormatted_address(getString(R.string.txt_current_location));
        }
        mainActivity.setToolbarTitle(this.address.getFormatted_address());

        if (isAdView) {
            weatherLayout.setVisibility(View.GONE);
            adsLayout.setVisibility(View.VISIBLE);

            AdHelper.loadAd(adsTwoLayout, WeatherConstants.BANNER);
            AdHelper.loadAd(nativeAdLayout, WeatherConstants.NATIVE);

            adsScroll.fullScroll(ScrollView.FOCUS_UP);
        } else {
            weatherLayout.setVisibility(View.VISIBLE);
            adsLayout.setVisibility(View.GONE);

            weatherScroll.fullScroll(ScrollView.FOCUS_UP);

            // Without geometry there is nothing to look up or fetch, so the weather page stays
            // visible with whatever it last showed.
            if (this.address != null && this.address.getGeometry() != null) {
                String addressId = ApplicationModules.getAddressId(this.address);
                WeatherEntity weatherEntity = ApplicationModules.getInstants().getWeatherData(getContext(), addressId);
                if (weatherEntity != null) {
                    // The background follows the cached icon right away, before any fetch returns.
                    mainActivity.setDefaultBackground(WidgetBackgrounds.getWidgetBackground(weatherEntity.getCurrently().getIcon()));
                    // The stale entry is still drawn by updateUi below while the request runs.
                    // Because the entry is over 30 minutes old, fetchWeather's 15-minute check on
                    // the same id lets the request go through.
                    if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() > 1800000L) {
                        fetchWeather();
                    }
                    updateUi(weatherEntity);
                } else {
                    fetchWeather();
                }
            }
        }
    }

    /**
     * Reloads the ads for the current address. An ad-view address gets the ad page with native and
     * banner ads scrolled to the top; any other address gets a banner in the bottom slot, and its
     * weather views are left untouched.
     */
    public void refreshAdLayout() {
        if (address.isAdView()) {
            weatherLayout.setVisibility(View.GONE);
            adsLayout.setVisibility(View.VISIBLE);
            AdHelper.loadAd(nativeAdLayout, WeatherConstants.NATIVE);
            AdHelper.loadAd(adsTwoLayout, WeatherConstants.BANNER);
            adsScroll.fullScroll(ScrollView.FOCUS_UP);
        } else {
            AdHelper.loadAd(bottomAdLayout, WeatherConstants.BANNER);
        }
    }

    /**
     * Records the flag only while the rate button exists, that is after initViews; an earlier call
     * is dropped, and the value read in onCreateView is applied instead.
     */
    public void setRateHidden(boolean rateHidden) {
        if (rateButton != null) {
            this.rateHidden = rateHidden;
            if (rateHidden) rateButton.setVisibility(View.GONE);
            else rateButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles the refresh path. Cached data younger than 15 minutes (900000 ms) just ends the
     * refresh. Otherwise a request is sent when the network is up; when it is not, the default
     * background and a toast are shown. For example, data 10 minutes old stops the spinner and
     * draws the cache only if nothing is on screen yet, while data 20 minutes old sends a request
     * with a loading dialog. Any exception thrown in these steps is caught and ignored.
     */
    private void fetchWeather() {
        if (getContext() == null) {
            return;
        }
        // Both the detached case and the missing-location case return before any view or spinner
        // is touched.
        if (address == null || address.getGeometry() == null || address.getGeometry().getLocation() == null) {
            return;
        }

        double lon = address.getGeometry().getLocation().getLng();
        double lat = address.getGeometry().getLocation().getLat();

        DebugLog.loge("\nlatitude, longitude: " + lat + "," + lon);

        try {
            WeatherEntity weatherEntity = ApplicationModules.getInstants().getWeatherData(getContext(), ApplicationModules.getAddressId(address));
            if (weatherEntity != null) {
                if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() < 900000L) {
                    DebugLog.loge("\nUse data in DB - Data updated: " + UtilsLib.getDateTime(Long.valueOf(weatherEntity.getUpdatedTime()), "dd-MM-yyyy HH:mm:ss"));
                    // Fresh cache is redrawn only if nothing has been shown yet, so pulling to
                    // refresh on fresh data does not rebuild the lists.
                    if (this.weatherEntity == null) {
                        updateUi(weatherEntity);
                    }
                    swipeRefresh.setRefreshing(false);
                    mainActivity.setLocationClickable(true);
                    return;
                }
            }
            if (WeatherUtils.isNetworkAvailable(getContext())) {
                WeatherUtils.showProgressDialog(getContext(), getContext().getString(R.string.alert_loading_data));
                // The reply is handled in onSuccess or onError, and both of them dismiss this
                // loading dialog.
                presenter.getWeatherData(lat, lon, 0L);
            } else {
                // Offline, the default background replaces the current one and the spinner stops,
                // but texts already drawn stay as they are.
                mainActivity.setDefaultBackground(R.drawable.bg1);
                swipeRefresh.setRefreshing(false);
                UtilsLib.showToast(getContext(), getContext().getString(R.string.network_not_found));
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Pull-to-refresh entry point. The spinner is switched on first, and fetchWeather's
     * fresh-cache and offline branches switch it off again.
     */
    @Override
    public void onRefresh() {
        swipeRefresh.setRefreshing(true);
        fetchWeather();
        mainActivity.setLocationClickable(true);
    }

    /**
     * Binds every view from rootView and wires the listeners, so it must run after rootView is
     * inflated. It starts with the weather page shown, the current-weather block hidden and the
     * detail block shown, and it hides both bottom ad slots.
     */
    public void initViews() {
        //my location click listen
        locationLayout = rootView.findViewById(R.id.ll_click_location);
        locationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.openMyLocation();
            }
        });
        nativeAdLayout = rootView.findViewById(R.id.ll_native_home_page);
        adsTwoLayout = rootView.findViewById(R.id.ll_ads_two);
        bottomAdLayout = rootView.findViewById(R.id.ll_AdView_Botton);
        nativeBottomAdLayout = rootView.findViewById(R.id.ll_native_adview_bottom);

        weatherLayout = rootView.findViewById(R.id.ll_home_weather);
        adsLayout = rootView.findViewById(R.id.ll_adsview);

        currentlyLayout = rootView.findViewById(R.id.ll_detail_currently);
        detailLayout = rootView.findViewById(R.id.ll_detail_weather_detail);
        weatherLayout.setVisibility(View.VISIBLE);
        currentlyLayout.setVisibility(View.GONE);
        detailLayout.setVisibility(View.VISIBLE);
        currentlyText = rootView.findViewById(R.id.tv_detail_currently);
        detailText = rootView.findViewById(R.id.tv_detail_weather_detail);
        chanceOfRainText = rootView.findViewById(R.id.tv_chance_of_rain);

        swipeRefresh = rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(R.color.red_strip);

        weatherScroll = rootView.findViewById(R.id.scrollWeather);
        adsScroll = rootView.findViewById(R.id.scroll_page_ads);

        assert mainActivity != null;
        /* Current weather */
        hourTypeText = rootView.findViewById(R.id.tvHourType);
        dateText = rootView.findViewById(R.id.tvDate);
        hourText = rootView.findViewById(R.id.tvHour);
        temperatureText = rootView.findViewById(R.id.tvTemperature);
        temperatureUnitText = rootView.findViewById(R.id.tvTypeTemperature);
        maxTempText = rootView.findViewById(R.id.tvMaxTemperature);
        minTempText = rootView.findViewById(R.id.tvMinTemperature);
        rainProbabilityText = rootView.findViewById(R.id.tv_rain_probability);
        windText = rootView.findViewById(R.id.tvWind);
        summaryText = rootView.findViewById(R.id.tvSummary);
        precipIcon = rootView.findViewById(R.id.ivPrecipType);
        rateButton = rootView.findViewById(R.id.iv_rate_home);
        shareButton = rootView.findViewById(R.id.iv_share_home);
        /* Weather details */
        humidityText = rootView.findViewById(R.id.tvHumidity);
        precipitationText = rootView.findViewById(R.id.tvPrecipitation);
        apparentTempText = rootView.findViewById(R.id.tvWillHome);
        sunriseText = rootView.findViewById(R.id.tvSunrise);
        dewPointText = rootView.findViewById(R.id.tvDewPoint);
        cloudCoverText = rootView.findViewById(R.id.tvCloudCover);
        uvIndexText = rootView.findViewById(R.id.tv_uv_index);
        pressureText = rootView.findViewById(R.id.tvPressure);
        sunsetText = rootView.findViewById(R.id.tvSunset);
        weatherIcon = rootView.findViewById(R.id.ivWeatherHome);
        moonPhaseText = rootView.findViewById(R.id.tv_moon_phases);
        moonPhaseIcon = rootView.findViewById(R.id.iv_moon_phases);
        /* Other */
        dailyRecycler = rootView.findViewById(R.id.rvDay);
        hourlyRecycler = rootView.findViewById(R.id.rvHour);
        TextView moreHourText = rootView.findViewById(R.id.llMoreHour);
        TextView moreDayText = rootView.findViewById(R.id.llMoreDay);
        nativeBottomAdLayout.setVisibility(View.GONE);
        bottomAdLayout.setVisibility(View.GONE);

        moreHourText.setOnClickListener(this);
        moreDayText.setOnClickListener(this);
        hourlyRecycler.setOnClickListener(this);
        dailyRecycler.setOnClickListener(this);
        currentlyText.setOnClickListener(this);
        detailText.setOnClickListener(this);

        weatherScroll.fullScroll(ScrollView.FOCUS_UP);
        adsScroll.fullScroll(ScrollView.FOCUS_UP);

        // Swipe-to-refresh is enabled only while the weather scroll is at the very top, so pulling
        // down inside a scrolled page scrolls the page instead of refreshing.
        weatherScroll.getViewTreeObserver().addOnScrollChangedListener(() -> {
            if (weatherScroll.getScrollY() == 0) swipeRefresh.setEnabled(true);
            else swipeRefresh.setEnabled(false);
        });
        shareButton.setOnClickListener(v -> {
            AppState.shareApp(getActivity());
        });
        rateButton.setOnClickListener(v -> {
            WeatherUtils.rateApp(getContext());
        });
        // Applies the flag read in onCreateView now that rateButton is bound.
        setRateHidden(rateHidden);
    }

    /**
     * Handles fetch replies. The dialog and spinner are cleared for every reply type. A weather
     * reply is parsed; if parsing succeeds, the entity is labeled with the address name,
     * timestamped, drawn, saved under the address id and pushed to the widgets. A reply that fails
     * to parse leaves the screen and the cache unchanged but still clears the pending flag and
     * re-enables location clicks.
     */
    @Override
    public void onSuccess(RequestType type, String response, String tag) {
        Log.e(getClass().getSimpleName(), "onSuccess: " + this.address.getFormatted_address());

        WeatherUtils.dismissProgressDialog();
        swipeRefresh.setRefreshing(false);

        if (type.equals(RequestType.WEATHER_REQUEST)) {
            presenter.setPending(false);
            WeatherEntity weatherEntity = WeatherUtils.parseWeather(response);
            if (weatherEntity != null) {
                weatherEntity.setAddressFormatted(this.address.getFormatted_address());
                // This timestamp is what updateAddress and fetchWeather later compare against
                // their 30-minute and 15-minute limits.
                weatherEntity.setUpdatedTime(System.currentTimeMillis());
                updateUi(weatherEntity);
                if (this.address != null) {
                    ApplicationModules.getInstants().saveWeatherData(
                            getContext(), ApplicationModules.getAddressId(this.address), weatherEntity);
                }
                WeatherUtils.updateWidgets(getContext());
            }
            swipeRefresh.setRefreshing(false);
            mainActivity.setLocationClickable(true);
        }
        super.onSuccess(type, response, tag);
    }

    /**
     * Update all the view elements with weather data
     */
    private void updateUi(WeatherEntity weatherEntity) {
        // Returns quietly when detached. The offset is computed first, because the date, clock,
        // sunrise, sunset and hourly adapter all format with offsetMillis. currently and today are
        // set next, and the texts and the later unit callbacks reuse them.
        if (getContext() == null) {
            return;
        }

        // When updateAddress set saveToDb, the entity is also written to shared preferences under
        // a fixed key, separately from the per-address store that fetchWeather reads.
        if (saveToDb) {
            PreferenceHelper.saveObjectSPR(weatherEntity, "KEY_ADD_DATABASE_WEATHER", getContext());
        }
        if (weatherEntity == null) {
            return;
        }
        DebugLog.loge("updateUI");
        this.weatherEntity = weatherEntity;

        try {
            // The offset arrives as a count of hours in text and is turned into milliseconds. For
            // example, "5.5" becomes 5.5 × 3600000 = 19800000. An unparsable value leaves the
            // previous offsetMillis.
            offsetMillis = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60.0F * 60.0F * 1000.0F);
        } catch (NumberFormatException e) {
        }

        // While daylight saving is in effect, the parsed offset is replaced by the raw offset plus
        // the DST savings. The device zone is used for the current location and the entity's named
        // zone otherwise. Outside daylight time the parsed value stays. For example, a zone at raw
        // +1 h with 1 h of DST gives 7200000 in summer.
        if (address.isCurrentAddress) {
            int offset = TimeZone.getDefault().getRawOffset();
            if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                offset += TimeZone.getDefault().getDSTSavings();

                if (offsetMillis != offset) {
                    offsetMillis = offset;
                }
            }
        } else {
            // TimeZone.getTimeZone returns GMT for an unknown id; GMT has no daylight time, so the
            // parsed offset stays.
            TimeZone timeZone = TimeZone.getTimeZone(weatherEntity.getTimezone());
            int offset = timeZone.getRawOffset();
            if (timeZone.inDaylightTime(Calendar.getInstance().getTime())) {
                DebugLog.logd("--------\ninDaylightTime - TimeZone: " + weatherEntity.getTimezone() + "\n--------");
                offset += timeZone.getDSTSavings();

                if (offsetMillis != offset) {
                    offsetMillis = offset;
                }
            }
        }

        weatherScroll.fullScroll(ScrollView.FOCUS_UP);
        adsScroll.fullScroll(ScrollView.FOCUS_UP);

        currently = weatherEntity.getCurrently();
        int icon = WeatherUtils.getWeatherIconResource(currently.getIcon());
        // Set icon according to summary instead
        if (currently.getSummary().contains("Humid")) {
            icon = R.drawable.humidity;
        }
        timezone = weatherEntity.getTimezone();
        dateText.setText(DateFormatter.getCurrentDate(getContext(), offsetMillis));
        // The observation time is in seconds and is multiplied by 1000 before formatting;
        // updateClock below overwrites this text.
        hourText.setText(DateFormatter.formatTime((currently.getTime() * 1000L), offsetMillis, "HH:mm"));
        summaryText.setText(WeatherUtils.getLocalizedSummary(currently.getSummary(), getContext()));
        hourlyData = weatherEntity.getHourly().getData();
        dailyData = weatherEntity.getDaily().getData();
        // Today is the first daily entry, so the daily list needs at least one item.
        today = dailyData.get(0);

        // Sunrise and sunset come from the first daily entry. 24-hour mode shows a time such as
        // "06:05"; 12-hour mode adds an AM/PM marker.
        if (!is12HourFormat()) {
            sunriseText.setText(DateFormatter.formatTime(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, offsetMillis, "HH:mm"));
            sunsetText.setText(DateFormatter.formatTime(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, offsetMillis, "HH:mm"));
        } else {
            sunriseText.setText(DateFormatter.formatTime(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, offsetMillis, "hh:mm a"));
            sunsetText.setText(DateFormatter.formatTime(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, offsetMillis, "hh:mm a"));
        }

        // Replaces the hour text set above with the formatted clock and sets the AM/PM text.
        this.updateClock();

        // Temperatures arrive in Fahrenheit and are converted only when Celsius is shown.
        if (isFahrenheit()) {
            temperatureText.setText("" + Math.round(currently.getTemperature()));
            minTempText.setText("" + Math.round(today.getTemperatureMin()));
            maxTempText.setText("" + Math.round(today.getTemperatureMax()));
            temperatureUnitText.setText("F");
        } else {
            // A Celsius reading from 1 to 9 gets a leading zero, while 0, negatives and 10 or more
            // do not. For example, a converted 5 shows "05" and -5 shows "-5".
            if (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) < 10 & Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0) {
                temperatureText.setText("0" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())));
            } else {
                temperatureText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())));
            }
            minTempText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMin())));
            maxTempText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax())));
            temperatureUnitText.setText("C");
        }
        weatherIcon.setImageResource(icon);
        // Cloud cover and humidity are fractions; 0.63 is shown as "63%".
        cloudCoverText.setText(Math.round(currently.getCloudCover() * 100.0) + "%");
        humidityText.setText(Math.round(currently.getHumidity() * 100.0) + "%");
        // The moon phase is stored as text and must parse as a double for both the name and the
        // icon.
        moonPhaseText.setText(WeatherUtils.getMoonPhaseName(Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase()), getContext()));
        moonPhaseIcon.setImageResource(WeatherUtils.getMoonPhaseIcon(Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase())));
        // The UV number is truncated while its description uses the unrounded value; 6.8 shows as
        // 6 with the description for 6.8.
        int uvIndex = (int) currently.getUvIndex();
        String uvDesc = WeatherUtils.getUvIndexDescription(getContext(), currently.getUvIndex());
        uvIndexText.setText(uvIndex + " (" + uvDesc + ")");
        // Precipitation type and probability, e.g. "(Rain) 40%"
        StringBuilder precipText = new StringBuilder();
        precipText.append("(").append(WeatherUtils.getPrecipTypeName(getContext(), currently.getPrecipType())).append(")");
        try {
            // Precipitation probability is a fractional string; a null value counts as "0" and an
            // unparsable one falls back to 0, so the text always ends in a number and "%". For
            // "0.4" this yields "(Rain) 40%" with the localized type name.
            precipText.append(" ").append((int) (Float.parseFloat((currently.getPrecipProbability() == null) ? "0" : currently.getPrecipProbability()) * 100.0F));
        } catch (NumberFormatException e) {
            precipText.append("0");
        }
        precipText.append("%");
        chanceOfRainText.setText(precipText.toString().trim());

        // The same precipitation text is set here.
        rainProbabilityText.setText(precipText.toString().trim());


        // Up to six decimals with trailing zeros dropped, so 0.25 shows "0.25" and 2.0 shows "2".
        DecimalFormat precipitationFormat = new DecimalFormat("#0.######");

        if (isFahrenheit()) {
            dewPointText.setText("" + Math.round(currently.getDewPoint()));
            apparentTempText.setText("" + Math.round(currently.getApparentTemperature()));
        } else {
            dewPointText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getDewPoint())));
            apparentTempText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getApparentTemperature())));
        }
        updateWindSpeed();

        // Intensity is converted to millimetres for the mm setting, which is also the default when
        // nothing is stored. Otherwise the raw value is shown with the inch unit.
        if (SharedPreference.getString(getContext(), "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
            precipitationText.setText(String.valueOf(precipitationFormat.format(WeatherUtils.convertPrecipitationToMm(currently.getPrecipIntensity())) + " " + getContext().getString(R.string.unit_mm)));
        } else {
            precipitationText.setText(precipitationFormat.format(currently.getPrecipIntensity()) + " " + getContext().getString(R.string.unit_in));
        }
        // mmHg and inHg are converted, while hPa and mbar show the raw value rounded; an unset or
        // unknown preference falls to mbar. inHg is rounded to a whole number too, so 29.9 shows
        // 30.
        if (SharedPreference.getString(getContext(), "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
            pressureText.setText(String.valueOf(Math.round(WeatherUtils.convertPressureToMmHg(currently.getPressure()))) + " " + getContext().getString(R.string.unit_mmHg));
        } else if (SharedPreference.getString(getContext(), "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
            pressureText.setText(String.valueOf(Math.round(WeatherUtils.convertPressureToInHg(currently.getPressure()))) + " " + getContext().getString(R.string.unit_inHg));
        } else if (SharedPreference.getString(getContext(), "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
            pressureText.setText(String.valueOf(Math.round(currently.getPressure())) + " " + getContext().getString(R.string.unit_hPa));
        } else {
            pressureText.setText(String.valueOf(Math.round(currently.getPressure())) + " " + getContext().getString(R.string.unit_mbar));
        }

        // The adapters are rebuilt on each draw with the current offset, unit and time-format
        // flags passed to their constructors.
        hourlyAdapter = new HourlyForecastAdapter(getContext(), hourlyData, offsetMillis, isFahrenheit(), is12HourFormat(), this, this);
        LinearLayoutManager hourLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        hourlyRecycler.setLayoutManager(hourLayoutManager);
        hourlyRecycler.setItemAnimator(new DefaultItemAnimator());
        hourlyRecycler.setAdapter(hourlyAdapter);
        hourlyAdapter.notifyDataSetChanged();

        dailyAdapter = new DailyAdapter(getContext(), dailyData, timezone, isFahrenheit(), this, this);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        dailyRecycler.setLayoutManager(linearLayoutManager);
        dailyRecycler.setItemAnimator(new DefaultItemAnimator());
        dailyRecycler.setNestedScrollingEnabled(false);
        // From API 23 the daily list gets a minimum height of 600 pixels; nested scrolling is off
        // so the outer scroll view does the scrolling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            dailyRecycler.setMinimumHeight(600);

        dailyRecycler.setAdapter(dailyAdapter);
        dailyAdapter.notifyDataSetChanged();

        // The precipitation icon reuses the weather icon chosen above, including the humidity
        // override.
        precipIcon.setImageResource(icon);
        mainActivity.setDefaultBackground(WidgetBackgrounds.getWidgetBackground(currently.getIcon()));

        // The check is posted so it runs after the texts above are set; the current block is shown
        // if the summary, wind or rain text is non-empty.
        summaryText.post(() -> {
            if (WeatherUtils.hasText(summaryText) || WeatherUtils.hasText(windText) || WeatherUtils.hasText(rainProbabilityText)) {
                currentlyLayout.setVisibility(View.VISIBLE);
            } else {
                currentlyLayout.setVisibility(View.GONE);
            }
        });
        updateDetailVisibility();

        scrollHourlyToEnd();
    }

    /**
     * Hides the detail block, then on a posted run shows it again if any of the eleven detail
     * texts has content; if all are empty it stays hidden.
     */
    private void updateDetailVisibility() {
        detailLayout.setVisibility(View.GONE);
        // new Handler() uses the calling thread's looper, so this has to be called on the main
        // thread.
        new Handler().post(() -> {
            if (WeatherUtils.hasText(humidityText) ||
                    WeatherUtils.hasText(chanceOfRainText) ||
                    WeatherUtils.hasText(moonPhaseText) ||
                    WeatherUtils.hasText(precipitationText) ||
                    WeatherUtils.hasText(apparentTempText) ||
                    WeatherUtils.hasText(sunriseText) ||
                    WeatherUtils.hasText(dewPointText) ||
                    WeatherUtils.hasText(cloudCoverText) ||
                    WeatherUtils.hasText(uvIndexText) ||
                    WeatherUtils.hasText(pressureText) ||
                    WeatherUtils.hasText(sunsetText)) {
                detailLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * When the preference helper allows it, jumps the hourly list to its last item after layout,
     * and logs any failure. For example, 48 hours scroll to position 47.
     */
    private void scrollHourlyToEnd() {
        new Handler().post(() -> {
            if (WeatherUtils.shouldScrollToEnd(getContext())) {
                try {
                    hourlyRecycler.scrollToPosition(hourlyRecycler.getAdapter().getItemCount() - 1);
                } catch (Exception e) {
                    DebugLog.loge(e);
                }
            }
        });
    }

    /**
     * Builds "direction speed unit" from currently using the WIND_SPEED_UNIT preference, with km/h
     * as the default. A value that is none of km/h, m/s, knots or ft/s shows the raw speed with
     * the miles unit.
     */
    private void updateWindSpeed() {
        if (currently == null) {
            return;
        }
        StringBuilder wind = new StringBuilder();

        if (SharedPreference.getString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
            wind.append(String.valueOf(Math.round(WeatherUtils.convertWindSpeedToKmh(currently.getWindSpeed()))));
            wind.append(" ");
            wind.append(getContext().getString(R.string.distance_km));
        } else if (SharedPreference.getString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
            wind.append(String.valueOf(Math.round(WeatherUtils.convertWindSpeedToMs(currently.getWindSpeed()))));
            wind.append(" ");
            wind.append(getContext().getString(R.string.distance_ms));
        } else if (SharedPreference.getString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())) {
            wind.append(String.valueOf(Math.round(WeatherUtils.convertWindSpeedToKnot(currently.getWindSpeed()))));
            wind.append(" ");
            wind.append(getContext().getString(R.string.distance_knot));
        } else if (SharedPreference.getString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())) {
            wind.append(String.valueOf(Math.round(WeatherUtils.convertWindSpeedToFts(currently.getWindSpeed()))));
            wind.append(" ");
            wind.append(getContext().getString(R.string.distance_fts));

        } else {
            wind.append(String.valueOf(Math.round(currently.getWindSpeed())));
            wind.append(" ");
            wind.append(getContext().getString(R.string.distance_mi));
        }
        // The wind speed follows the wind direction.
        windText.setText(WeatherUtils.getWindDirection(currently.getWindBearing(), getContext()) + " " + wind);
    }

    /**
     * Redraws every temperature text from the stored currently and today, using the leading-zero
     * rule from updateUi. Before any data arrives, these are the placeholder objects.
     */
    @Override
    public void onTemperatureUnitChanged() {
        super.onTemperatureUnitChanged();
        if (isFahrenheit()) {
            apparentTempText.setText("" + Math.round(currently.getApparentTemperature()));
            temperatureText.setText("" + Math.round(currently.getTemperature()));
            minTempText.setText("" + Math.round(today.getTemperatureMin()));
            maxTempText.setText("" + Math.round(today.getTemperatureMax()));
            temperatureUnitText.setText("F");
            dewPointText.setText("" + Math.round(currently.getDewPoint()));

        } else {
            dewPointText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getDewPoint())));
            apparentTempText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getApparentTemperature())));
            minTempText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMin())));
            maxTempText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax())));
            temperatureUnitText.setText("C");

            if (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) < 10 & Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0) {
                temperatureText.setText("0" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())));
            } else {
                temperatureText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())));
            }
        }

        // Both adapters are recreated because the Fahrenheit flag is a constructor argument.
        hourlyAdapter = new HourlyForecastAdapter(getContext(), hourlyData, offsetMillis, isFahrenheit(), is12HourFormat(), this, this);
        dailyAdapter = new DailyAdapter(getContext(), dailyData, timezone, isFahrenheit(), this, this);
        hourlyRecycler.setAdapter(hourlyAdapter);
        dailyRecycler.setAdapter(dailyAdapter);
        hourlyAdapter.notifyDataSetChanged();
        dailyAdapter.notifyDataSetChanged();
    }

    /**
     * Repeats the precipitation branch of updateUi on the stored currently.
     */
    @Override
    public void onPrecipitationUnitChanged() {
        super.onPrecipitationUnitChanged();
        DecimalFormat precipitationFormat = new DecimalFormat("#0.######");
        if (SharedPreference.getString(getContext(), "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
            precipitationText.setText(String.valueOf(precipitationFormat.format(WeatherUtils.convertPrecipitationToMm(currently.getPrecipIntensity())) + " " + getContext().getString(R.string.unit_mm)));
        } else {
            precipitationText.setText(precipitationFormat.format(currently.getPrecipIntensity()) + " " + getContext().getString(R.string.unit_in));
        }
    }

    /**
     * Repeats the pressure selection of updateUi on the stored currently.
     */
    @Override
    public void onPressureUnitChanged() {
        super.onPressureUnitChanged();
        if (SharedPreference.getString(getContext(), "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
            pressureText.setText(String.valueOf(Math.round(WeatherUtils.convertPressureToMmHg(currently.getPressure()))) + " " + getContext().getString(R.string.unit_mmHg));
        } else if (SharedPreference.getString(getContext(), "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
            pressureText.setText(String.valueOf(Math.round(WeatherUtils.convertPressureToInHg(currently.getPressure()))) + " " + getContext().getString(R.string.unit_inHg));
        } else if (SharedPreference.getString(getContext(), "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
            pressureText.setText(String.valueOf(Math.round(currently.getPressure())) + " " + getContext().getString(R.string.unit_hPa));
        } else {
            pressureText.setText(String.valueOf(Math.round(currently.getPressure())) + " " + getContext().getString(R.string.unit_mbar));
        }
    }

    /**
     * Rebuilds the wind text from the stored currently with the new unit.
     */
    @Override
    public void onWindSpeedUnitChanged() {
        super.onWindSpeedUnitChanged();
        updateWindSpeed();
    }

    /**
     * A null timezone means updateUi has not run and weatherEntity is unset, so nothing is
     * reformatted.
     */
    @Override
    public void onTimeFormatChanged() {
        super.onTimeFormatChanged();
        if (timezone != null) {
            if (!is12HourFormat()) {
                sunriseText.setText(DateFormatter.formatTime(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, offsetMillis, "HH:mm"));
                sunsetText.setText(DateFormatter.formatTime(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, offsetMillis, "HH:mm"));
            } else {
                sunriseText.setText(DateFormatter.formatTime(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, offsetMillis, "hh:mm a"));
                sunsetText.setText(DateFormatter.formatTime(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, offsetMillis, "hh:mm a"));
            }
            updateClock();
            // Only the hourly adapter takes the 12-hour flag, so it alone is rebuilt; the daily
            // adapter is kept.
            hourlyAdapter = new HourlyForecastAdapter(getContext(), hourlyData, offsetMillis, isFahrenheit(), is12HourFormat(), this, this);
            hourlyRecycler.setAdapter(hourlyAdapter);
            hourlyAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDateFormatChanged() {
        super.onDateFormatChanged();
        // Redraws the date with the stored offset, which is 0 before any data.
        dateText.setText(DateFormatter.getCurrentDate(getContext(), offsetMillis));
    }

    /**
     * Clears the dialog and spinner for every request type. For a weather request it also clears
     * the pending flag, re-enables location clicks, possibly resets the background and shows a
     * non-empty message as a toast.
     */
    @Override
    public void onError(RequestType type, int errorCode, String msg) {
        WeatherUtils.dismissProgressDialog();
        swipeRefresh.setRefreshing(false);
        Log.e(getClass().getSimpleName(), "onError: " + this.address.getFormatted_address());
        if (type.equals(RequestType.WEATHER_REQUEST)) {
            presenter.setPending(false);
            mainActivity.setLocationClickable(true);
            // Every error code except -101 resets the background to the default.
            if (errorCode != -101) {
                mainActivity.setDefaultBackground(R.drawable.bg1);
            }
            swipeRefresh.setRefreshing(false);
            if (!msg.isEmpty()) {
                showToast(msg);
            }
        }
        super.onError(type, errorCode, msg);
    }

    /**
     * For Volley failures, the base handling runs first, then the background falls back to the
     * default and the spinner stops.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        mainActivity.setDefaultBackground(R.drawable.bg1);
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Sends the two more-links to new daily or hourly screens and the two detail texts to a shared
     * dialog helper. Clicks on the recyclers themselves match no case and do nothing.
     */
    @Override
    public void onClick(View v) {
        Bundle bundle;
        switch (v.getId()) {
            case R.id.llMoreDay:
                //send a list of DataDay to the Daily forecast Fragment
                if (dailyData.size() != 0) {
                    mainActivity.dailyFragment = new DailyForecastFragment();
                    bundle = new Bundle();
                    bundle.putSerializable("KEY_DAY", dailyData);
                    bundle.putString("KEY_TIMEZONE", timezone);
                    bundle.putInt("KEY_OFFSET", offsetMillis);
                    bundle.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                    mainActivity.dailyFragment.setArguments(bundle);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    mainActivity.showFragment(mainActivity.dailyFragment, true);
                }
                break;
            case R.id.llMoreHour:
                //send a list of DataHour to the Hourly forecast Fragment
                if (hourlyData.size() != 0) {
                    mainActivity.hourlyFragment = new HourlyForecastFragment();
                    bundle = new Bundle();
                    bundle.putSerializable("KEY_HOURLY", hourlyData);
                    bundle.putSerializable("KEY_DAY", dailyData);
                    bundle.putString("KEY_TIMEZONE", timezone);
                    bundle.putInt("KEY_OFFSET", offsetMillis);
                    bundle.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                    mainActivity.hourlyFragment.setArguments(bundle);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    mainActivity.showFragment(mainActivity.hourlyFragment, true);
                }
                break;
            case R.id.tv_detail_currently:
                // A single dialog helper is created lazily and reused for both detail texts.
                if (detailDialog == null) {
                    detailDialog = new WeatherDialogs();
                }
                detailDialog.showCurrentlyDialog(getContext(), currently, offsetMillis, today);
                break;
            case R.id.tv_detail_weather_detail:
                if (detailDialog == null) {
                    detailDialog = new WeatherDialogs();
                }
                detailDialog.showWeatherDetailDialog(getContext(), weatherEntity, currently, offsetMillis);
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onViewClicked(View v, boolean isChecked) {

    }

    /**
     * Only daily-item clicks do anything. The day at the given position opens in a day-hourly
     * screen with the address name, zone, coordinates and day time. Nothing happens before an
     * entity exists, and a failure such as an out-of-range position or missing geometry is caught
     * and logged.
     */
    @Override
    public void onItemClick(View v, int position, boolean isLongClick) {
        switch (v.getId()) {
            case R.id.tvDayItem:
                try {
                    if (weatherEntity != null) {
                        String addressName = address.getFormatted_address();
                        double lat = address.getGeometry().getLocation().getLat();
                        double lng = address.getGeometry().getLocation().getLng();
                        // The position indexes the entity's daily list, the same list object that
                        // updateUi gave the daily adapter as dailyData.
                        long time = weatherEntity.getDaily().getData().get(position).getTime();
                        mainActivity.dayHourlyFragment = DayHourlyForecastFragment.newInstance(addressName, timezone, lat, lng, time);
                        if (address.isCurrentAddress)
                            mainActivity.dayHourlyFragment.setCurrentLocation(true);
                        mainActivity.dayHourlyFragment.setDay(weatherEntity.getDaily().getData().get(position));
                        NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                        mainActivity.showFragment(mainActivity.dayHourlyFragment, true);
                    }
                } catch (Exception e) {
                    DebugLog.loge(e);
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Formats the clock with offsetMillis. 24-hour mode clears the AM/PM text and 12-hour mode
     * fills it; for example, 14:30 shows "14:30" in 24-hour mode or "02:30" plus the marker in
     * 12-hour mode. Any failure is only logged.
     */
    @Override
    public void updateClock() {
        try {
            if (!is12HourFormat()) { //if 24 hour format, hide AM/PM string
                hourText.setText(DateFormatter.formatCurrentTime(offsetMillis, "HH:mm"));
                hourTypeText.setText("");
            } else { //if 12 hour format, show AM/PM string
                hourText.setText(DateFormatter.formatCurrentTime(offsetMillis, "hh:mm"));
                hourTypeText.setText(DateFormatter.formatCurrentTime(offsetMillis, "a"));
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }
}
