/*
 * Loads a page's weather once the main pager settles on it, by handing the selected position to
 * the adapter's loadPage. Drag progress and scroll-state changes are ignored. Of the constructor's
 * arguments, only the adapter is kept.
 */
package com.valbevia.weather.forecast.weather.customview;

import android.support.v4.view.ViewPager;

import com.valbevia.weather.forecast.adapters.WeatherPagerAdapter;
import com.valbevia.weather.forecast.custom.CustomViewPager;
import com.valbevia.weather.forecast.models.Location.Address;

import java.util.ArrayList;

/**
 * Loads the weather of the page the user moved to in the main screen's pager.
 */
public class PageChangeListener implements ViewPager.OnPageChangeListener {
    private final WeatherPagerAdapter pagerAdapter;

    public PageChangeListener(CustomViewPager pager, WeatherPagerAdapter pagerAdapter, ArrayList<Address> addresses) {
        this.pagerAdapter = pagerAdapter;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Called once per new selection, not on every scroll frame.
        pagerAdapter.loadPage(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
