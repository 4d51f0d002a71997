/*
 * Shows a location's day-by-day forecast as a list. onCreateView inflates the layout and calls
 * initViews, which makes the toolbar the activity's action bar, adds the bottom banner, reads the
 * days, offset, time zone and address from the fragment arguments, and copies the days into the
 * adapter's item list. A DailyDetailsAdapter in daily mode renders the rows, and it is rebuilt
 * whenever the base fragment reports a temperature or wind-speed unit change, so the rows pick up
 * the stored preferences. An empty day list hides the list and asks the main activity to show a
 * plain background.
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
import com.valbevia.weather.forecast.weather.WeatherConstants;
import com.utility.SharedPreference;

import java.util.ArrayList;

public class DailyForecastFragment extends WeatherBaseFragment {
    private android.widget.ListView listView;
    private View rootView;
    private Toolbar toolbar;
    private LinearLayout bannerBottom;
    private TextView addressText;
    /**
     * Rows handed to the adapter; it holds the same DataDay objects as days and is refilled by
     * populateItems.
     */
    private ArrayList<Object> items = new ArrayList<>();
    private ArrayList<DataDay> days = new ArrayList<>();
    private DailyDetailsAdapter adapter;
    private String timeZone;
    private String addressName;
    /**
     * Value of the KEY_OFFSET argument, passed unchanged to every adapter built here.
     */
    private int offset = 0;
    private ImageView darkBackground;

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_list_day, container, false);
        // Counts the created forecast detail views
        WeatherConstants.viewCreatedCount++;
        initViews();
        return rootView;
    }

    /**
     * Clearing first keeps a repeated call from duplicating rows; days must be non-null here,
     * since addAll does not accept null.
     */
    private void populateItems() {
        items.clear();
        items.addAll(days);
    }

    private void initViews() {
        this.toolbar = (Toolbar) rootView.findViewById(R.id.toolbar_daily);
        this.addressText = (TextView) rootView.findViewById(R.id.tv_address_name);
        this.listView = (android.widget.ListView) rootView.findViewById(R.id.lvDay);
        bannerBottom = (LinearLayout) rootView.findViewById(R.id.ll_banner_bottom);
        // After this lookup the toolbar becomes the action bar of the activity returned by
        // getContext(), which must be an AppCompatActivity for the casts to succeed; the title is
        // hidden and home-as-up is shown.
        darkBackground = (ImageView) rootView.findViewById(R.id.iv_dark_background);
        ((AppCompatActivity) getContext()).setSupportActionBar(this.toolbar);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayShowTitleEnabled(false);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        applyBottomBanner();
        Bundle bundle = getArguments();
        // Arguments must be present; the raw ArrayList cast is unchecked, so the elements under
        // KEY_DAY are taken to be DataDay.
        days = (ArrayList) bundle.getSerializable("KEY_DAY");
        offset = bundle.getInt("KEY_OFFSET");
        timeZone = bundle.getString("KEY_TIMEZONE");
        addressName = bundle.getString("KEY_ADDRESS_NAME");
        addressText.setText(addressName);
        populateItems();
        // Daily mode passes null as the second list and the days as the third, whereas the hourly
        // screen passes hours and days in those two slots.
        adapter = new DailyDetailsAdapter(getActivity(), null, items, timeZone, offset, WeatherConstants.MODE_DAILY,
                isFahrenheit(), is12HourFormat());
        listView.setAdapter(adapter);
        // With no days the list is hidden, and mainActivity, taken from MainActivity.getInstance()
        // in the base class, shows the search-location background instead.
        if (items.size() == 0) {
            listView.setVisibility(View.GONE);
            mainActivity.showBackgroundOnly(R.drawable.bg_search_location);
        } else {
            listView.setVisibility(View.VISIBLE);
        }
        adapter.notifyDataSetChanged();
        updateDarkBackground();
    }

    /**
     * The overlay is shown only when KEY_DARK_BACKGROUND_ENABLE is true; with no stored value the
     * default false keeps it hidden.
     */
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
     * A new adapter is built rather than updated because the unit flags are constructor arguments;
     * isFahrenheit() rereads the saved preference at this point.
     */
    @Override
    public void onTemperatureUnitChanged() {
        super.onTemperatureUnitChanged();
        adapter = new DailyDetailsAdapter(getActivity(), null, items, timeZone, offset, WeatherConstants.MODE_DAILY,
                isFahrenheit(), is12HourFormat());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds exactly as onTemperatureUnitChanged does; no wind-unit value is passed to the
     * constructor.
     */
    @Override
    public void onWindSpeedUnitChanged() {
        super.onWindSpeedUnitChanged();
        adapter = new DailyDetailsAdapter(getActivity(), null, items, timeZone, offset, WeatherConstants.MODE_DAILY,
                isFahrenheit(), is12HourFormat());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }
}
