package com.valbevia.weather.forecast.weather.listeners;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that ignores a second click arriving within a short interval of the last one,
 * so a double tap does not start the same screen twice.
 */
public abstract class SingleClickListener implements View.OnClickListener {
    /**
     * The interval is 600 ms on elapsedRealtime, so changes to the wall clock do not affect it.
     */
    private static final long MIN_CLICK_INTERVAL = 600L;
    /**
     * Starting one interval back lets the very first click pass, even right after boot.
     */
    private long lastClickTime = -MIN_CLICK_INTERVAL;

    public abstract void onSingleClick(View view);

    @Override
    public final void onClick(View view) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime < MIN_CLICK_INTERVAL) {
            return;
        }
        // Only accepted clicks restart the timer, so steady tapping still gets through every 600
        // ms.
        lastClickTime = now;
        onSingleClick(view);
    }
}
