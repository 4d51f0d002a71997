/*
 * Shows a location's hour-by-hour forecast in a list, reusing DailyDetailsAdapter in hourly mode.
 * onCreateView inflates the layout and calls initViews, which sets up the toolbar, header and
 * banner, reads the hourly list, daily list, time zone, offset and address from the fragment
 * arguments, and copies the hours into items. The adapter takes both the hours and the days and is
 * given the moon phase of the first day. The temperature, wind-speed and time-format callbacks
 * from the base fragment each rebuild the adapter with the current preference flags. With no hours
 * the list is hidden and a plain background is shown.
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
import android.widget.TextView;

import com.valbevia.weather.forecast.R;
import com.valbevia.weather.forecast.adapters.DailyDetailsAdapter;
import com.valbevia.weather.forecast.formatting.AdHelper;
import com.valbevia.weather.forecast.models.weather.DataDay;
import com.valbevia.weather.forecast.models.weather.DataHour;
import com.valbevia.weather.forecast.weather.WeatherConstants;
import com.utility.SharedPreference;

import java.util.ArrayList;

public class HourlyForecastFragment extends WeatherBaseFragment {
    private android.widget.ListView listView;
    private View rootView;
    private Toolbar toolbar;
    private LinearLayout bannerBottom;
    private TextView addressText;
    private ArrayList<Object> items = new ArrayList<>();
    /**
     * Typed as Object for the adapter; its elements are cast to DataDay where the moon phase is
     * read.
     */
    private ArrayList<Object> days = new ArrayList<>();
    private ArrayList<DataHour> hours = new ArrayList<>();
    private DailyDetailsAdapter adapter;
    private ImageView darkBackground;
    private TextView timeText;
    private String timeZone, addressName;
    private int offset = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_list_hourly, container, false);
        // Counts the created forecast detail views
        WeatherConstants.viewCreatedCount++;
        initViews();
        return rootView;
    }

    /**
     * When the KEY_HOURLY argument is absent, items keeps its current content, which on the first
     * call is the empty starting list, so initViews hides the list.
     */
    private void populateItems() {
        if (hours == null) return;
        items.clear();
        items.addAll(hours);
    }

    private void initViews() {
        this.toolbar = (Toolbar) rootView.findViewById(R.id.toolbar_hourly);
        this.addressText = (TextView) rootView.findViewById(R.id.tv_address_name);
        this.timeText = (TextView) rootView.findViewById(R.id.tv_hourly_time);
        this.listView = (android.widget.ListView) rootView.findViewById(R.id.lvHour);
        bannerBottom = (LinearLayout) rootView.findViewById(R.id.ll_banner_bottom);
        // After this lookup the toolbar becomes the action bar of the activity returned by
        // getContext(), which must be an AppCompatActivity for the casts to succeed.
        darkBackground = (ImageView) rootView.findViewById(R.id.iv_dark_background);
        ((AppCompatActivity) getContext()).setSupportActionBar(this.toolbar);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayShowTitleEnabled(false);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        applyBottomBanner();
        Bundle bundle = getArguments();
        hours = (ArrayList) bundle.getSerializable("KEY_HOURLY");
        days = (ArrayList) bundle.getSerializable("KEY_DAY");
        // populateItems depends only on hours, so calling it before the time zone, offset and
        // address are read does not change the result.
        populateItems();
        timeZone = bundle.getString("KEY_TIMEZONE");
        offset = bundle.getInt("KEY_OFFSET");
        addressName = bundle.getString("KEY_ADDRESS_NAME");
        addressText.setText(addressName);
        // The header text is fixed to the hourly title string rather than coming from the
        // arguments.
        this.timeText.setText(getContext().getString(R.string.title_hourly_weather));
        // Hours go in the second slot and days in the third; the daily screen leaves the second
        // slot null.
        adapter = new DailyDetailsAdapter(getActivity(), items, days, timeZone, offset, WeatherConstants.MODE_HOURLY,
                isFahrenheit(), is12HourFormat());
        // The moon phase comes from the first day entry, so KEY_DAY must hold at least one day or
        // get(0) throws.
        adapter.setMoonPhase(((DataDay) days.get(0)).getMoonPhase());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // An empty hour list hides the list and swaps in the search-location background; any other
        // size makes it visible.
        if (items.size() == 0) {
            listView.setVisibility(View.GONE);
            mainActivity.showBackgroundOnly(R.drawable.bg_search_location);
        } else {
            listView.setVisibility(View.VISIBLE);
        }
        updateDarkBackground();
    }

    public void updateDarkBackground() {
        if (!SharedPreference.getBoolean(getContext(), "KEY_DARK_BACKGROUND_ENABLE", false)) {
            darkBackground.setVisibility(View.GONE);
        } else {
            darkBackground.setVisibility(View.VISIBLE);
        }
    }

    public void applyBottomBanner() {
        AdHelper.addBanner(bannerBottom, WeatherConstants.BANNER_AD_ID);
    }

    /**
     * Each unit or format callback builds a new adapter because the Fahrenheit and 12-hour flags
     * are fixed at construction, and repeats setMoonPhase on the new instance.
     */
    @Override
    public void onTemperatureUnitChanged() {
        super.onTemperatureUnitChanged();
        adapter = new DailyDetailsAdapter(getActivity(), items, days, timeZone, offset, WeatherConstants.MODE_HOURLY,
                isFahrenheit(), is12HourFormat());
        adapter.setMoonPhase(((DataDay) days.get(0)).getMoonPhase());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onWindSpeedUnitChanged() {
        super.onWindSpeedUnitChanged();
        adapter = new DailyDetailsAdapter(getActivity(), items, days, timeZone, offset, WeatherConstants.MODE_HOURLY,
                isFahrenheit(), is12HourFormat());
        adapter.setMoonPhase(((DataDay) days.get(0)).getMoonPhase());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * The base class leaves this callback empty; here the 12-hour flag from is12HourFormat() is
     * reread from the stored value when the adapter is rebuilt.
     */
    @Override
    public void onTimeFormatChanged() {
        super.onTimeFormatChanged();
        adapter = new DailyDetailsAdapter(getActivity(), items, days, timeZone, offset, WeatherConstants.MODE_HOURLY,
                isFahrenheit(), is12HourFormat());
        adapter.setMoonPhase(((DataDay) days.get(0)).getMoonPhase());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }
}
