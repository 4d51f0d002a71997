/*
 * A ViewPager with only the two standard constructors, for creation in code and from layout XML,
 * and no behaviour of its own.
 */
package com.valbevia.weather.forecast.custom;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The main screen's pager of weather pages.
 */
public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
