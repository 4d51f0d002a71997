/*
 * Supplies one PagerWidgetGuideItem per WidgetGuide; the list is held by reference, so its current
 * size is the page count and getItem expects an index below it.
 */
package com.valbevia.weather.forecast.widget_guide;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class GuidePagerAdapter extends FragmentPagerAdapter {

    List<WidgetGuide> steps;
    public GuidePagerAdapter(FragmentManager fm, List<WidgetGuide> steps) {
        super(fm);
        this.steps = steps;
    }

    @Override
    public Fragment getItem(int i) {
        return PagerWidgetGuideItem.newInstance(steps.get(i));
    }

    @Override
    public int getCount() {
        return steps.size();
    }
}
