/*
 * Shows the hourly forecast for one location and one day. newInstance stores the address, time
 * zone, coordinates and time in the arguments, and onCreate reads them back. onCreateView builds
 * the layout only when an address name was supplied, then binds the views and calls loadWeather.
 * loadWeather first tries cached hourly data keyed by time and address, and if none is found it
 * sends a network request whose onSuccess callback renders the result and saves it.
 * setCurrentLocation and setDay must be called before the view is created, because the cache
 * lookup and the moon phase read these fields.
 */
package com.valbevia.weather.forecast.fragments;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valbevia.weather.forecast.R;
import com.valbevia.weather.forecast.adapters.DailyDetailsAdapter;
import com.valbevia.weather.forecast.formatting.AdHelper;
import com.valbevia.weather.forecast.formatting.DateFormatter;
import com.valbevia.weather.forecast.formatting.WeatherUtils;
import com.valbevia.weather.forecast.database.ApplicationModules;
import com.valbevia.weather.forecast.models.weather.DataDay;
import com.valbevia.weather.forecast.models.weather.DataHour;
import com.valbevia.weather.forecast.models.weather.WeatherEntity;
import com.valbevia.weather.forecast.network.RequestType;
import com.valbevia.weather.forecast.network.WeatherFetcher;
import com.valbevia.weather.forecast.weather.WeatherConstants;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.List;

public class DayHourlyForecastFragment extends WeatherBaseFragment {
    private String addressName;
    private String timeZone;
    private double latitude;
    private double longitude;
    private long time;
    private ListView listView;
    private View progressBar;
    private Toolbar toolbar;
    private TextView addressText;
    private TextView timeText;
    private WeatherFetcher weatherLoader;
    /**
     * The same list instance is passed to every adapter, so updateHourlyData refills it in place
     * rather than replacing it.
     */
    private ArrayList<Object> hourlyList = new ArrayList<>();
    private DailyDetailsAdapter adapter;
    /**
     * The location's UTC offset in milliseconds, taken from the response's offset in hours; for
     * example "5.5" gives 5.5 * 60 * 60 * 1000 = 19,800,000. It stays 0 until a response is shown.
     */
    private int offset = 0;
    private View rootView;
    private ImageView darkBackground;
    private DataDay day;
    private LinearLayout bottomBanner;
    private LinearLayout emptyBanner;
    private boolean currentLocation = false;
    /**
     * Stays true until cached or fetched data is handled; while it is true, updateBanners does not
     * add the empty-state banner.
     */
    private boolean loading = true;

    public DayHourlyForecastFragment() {
    }

    public void setCurrentLocation(boolean currentLocation) {
        this.currentLocation = currentLocation;
    }

    public void setDay(DataDay day) {
        this.day = day;
    }

    /**
     * The argument keys must match those read in onCreate, which reads them only when
     * "address_name" is present.
     */
    public static DayHourlyForecastFragment newInstance(String addressName, String timeZone, double latitude, double longitude, long time) {
        DayHourlyForecastFragment fragment = new DayHourlyForecastFragment();
        Bundle args = new Bundle();
        DebugLog.loge("address_name: " + addressName);
        args.putString("address_name", addressName);
        args.putString("timeZone", timeZone);
        args.putDouble("latitude", latitude);
        args.putDouble("longitude", longitude);
        args.putLong("time", time);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments, addressName and weatherLoader stay null, so onCreateView falls back
        // to the base view and never calls loadWeather.
        if (args != null && args.containsKey("address_name")) {
            addressName = args.getString("address_name");
            timeZone = args.getString("timeZone");
            latitude = args.getDouble("latitude");
            longitude = args.getDouble("longitude");
            time = args.getLong("time");
            weatherLoader = new WeatherFetcher(this);
            DebugLog.loge("address_name: " + addressName);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A null address name means there is nothing to load, so none of this fragment's layout is
        // built.
        if (addressName != null) {
            rootView = inflater.inflate(R.layout.fragment_list_hourly, container, false);

            bindViews();
            loadWeather();

            return rootView;
        } else {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
    }

    private void bindViews() {
        progressBar = rootView.findViewById(R.id.progressBar);
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar_hourly);
        addressText = (TextView) rootView.findViewById(R.id.tv_address_name);
        timeText = (TextView) rootView.findViewById(R.id.tv_hourly_time);
        listView = (ListView) rootView.findViewById(R.id.lvHour);
        bottomBanner = (LinearLayout) rootView.findViewById(R.id.ll_banner_bottom);
        emptyBanner = (LinearLayout) rootView.findViewById(R.id.ll_banner_empty);
        darkBackground = (ImageView) rootView.findViewById(R.id.iv_dark_background);

        // loading is still true at this point, so only the bottom banner is added.
        updateBanners();

        progressBar.setVisibility(View.VISIBLE);
        addressText.setText(addressName);
        // time is multiplied by 1000, which treats it as seconds. The offset is still 0 here, and
        // showWeather rewrites this title once the real offset is known.
        timeText.setText(getActivity().getString(R.string.title_hourly_weather) + " " + DateFormatter.formatTime(time * 1000, offset, WeatherUtils.getTimeFormat(getActivity())));

        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        updateDarkBackground();
    }

    public void updateDarkBackground() {
        if (!SharedPreference.getBoolean(getActivity(), "KEY_DARK_BACKGROUND_ENABLE", false)) {
            darkBackground.setVisibility(View.GONE);
        } else {
            darkBackground.setVisibility(View.VISIBLE);
        }
    }

    public void loadWeather() {
        // The current-location forecast is cached under a fixed key rather than a place name, so
        // address changes do not orphan its entries.
        String address = currentLocation ? "CURRENT_ADDRESS" : addressName;
        WeatherEntity entity = ApplicationModules.getInstants().getHourlyWeatherData(getActivity(), time, address);
        if (entity != null) {
            loading = false;
            progressBar.setVisibility(View.GONE);
            showWeather(entity);
        } else {
            // With no network the spinner is hidden but loading stays true, so no empty banner
            // appears.
            if (!UtilsLib.isNetworkConnect(getActivity())) {
                UtilsLib.showToast(getActivity(), getActivity().getString(R.string.network_not_found));
                progressBar.setVisibility(View.GONE);
            } else {
                // The reply comes back through onSuccess or onError.
                weatherLoader.requestHourlyWeather(latitude, longitude, time);
            }
        }
    }

    public void updateBanners() {
        AdHelper.addBanner(bottomBanner, WeatherConstants.BANNER_AD_ID);
        // The empty banner only makes sense once loading has finished and no hours were found.
        if (!loading && hourlyList.isEmpty()) {
            AdHelper.addBanner(emptyBanner, WeatherConstants.BANNER_AD_ID);
        }
    }

    private void updateHourlyData(List<DataHour> hourlies) {
        // A null list keeps the previously shown hours instead of clearing them.
        if (hourlies != null) {
            hourlyList.clear();
            hourlyList.addAll(hourlies);
        }
    }

    public void showWeather(WeatherEntity weather) {
        loading = false;
        if (weather != null) {
            try {
                // If the offset text cannot be parsed as a float, the previous value is kept (0 on
                // the first call).
                offset = (int) (Float.parseFloat(weather.getOffset()) * 60 * 60 * 1000);
            } catch (NumberFormatException e) {
                // keep the previous offset
            }
            timeText.setText(getActivity().getString(R.string.title_hourly_weather) + " " + DateFormatter.formatLocalDate(getContext(), time * 1000, offset));
            updateHourlyData(weather.getHourly().getData());
            timeZone = weather.getTimezone();
            // A new adapter is built on every call around the shared hourlyList, using the current
            // offset and the unit and time-format preferences.
            adapter = new DailyDetailsAdapter(getContext(), hourlyList, null, weather.getTimezone(), offset,
                    WeatherConstants.MODE_HOURLY, isFahrenheit(), is12HourFormat());
            if (day != null) {
                adapter.setMoonPhase(day.getMoonPhase());
            }
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            // With no hours, the list is hidden, the activity shows a plain background and the
            // empty banner is added, since loading is now false.
            if (hourlyList.size() == 0) {
                listView.setVisibility(View.GONE);
                mainActivity.showBackgroundOnly(R.drawable.bg_search_location);
                updateBanners();
            } else {
                listView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onSuccess(RequestType requestType, String response, String requestTime) {
        super.onSuccess(requestType, response, requestTime);
        progressBar.setVisibility(View.GONE);
        loading = false;
        // For any other request type, this method only hides the spinner and clears loading.
        if (requestType.equals(RequestType.WEATHER_REQUEST_HOURLY)) {
            weatherLoader.setPending(false);
            WeatherEntity base = WeatherUtils.parseWeather(response);
            if (base != null) {
                try {
                    // Only responses that include a currently block are shown and cached. Any
                    // exception thrown while rendering or saving is logged and swallowed, and a
                    // failure in showWeather also skips the save.
                    if (base.getCurrently() != null) {
                        showWeather(base);

                        String address = currentLocation ? "CURRENT_ADDRESS" : addressName;
                        ApplicationModules.getInstants().saveHourlyWeatherData(getActivity(), requestTime, address, base);
                    }
                } catch (Exception e) {
                    DebugLog.loge(e);
                }
            }
        }
    }

    @Override
    public void onError(RequestType requestType, int code, String error) {
        super.onError(requestType, code, error);
        // loading is left unchanged, so after a failed first load the empty banner is not added.
        progressBar.setVisibility(View.GONE);
    }
}
