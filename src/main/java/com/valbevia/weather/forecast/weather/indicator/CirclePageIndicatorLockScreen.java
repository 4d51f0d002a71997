package com.valbevia.weather.forecast.weather.indicator;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The page indicator of the widget guide: the same circles as the main screen's indicator.
 */
public class CirclePageIndicatorLockScreen extends CirclePageIndicator {

    public CirclePageIndicatorLockScreen(Context context) {
        // Adds nothing; all drawing comes from CirclePageIndicator.
        super(context);
    }

    public CirclePageIndicatorLockScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
