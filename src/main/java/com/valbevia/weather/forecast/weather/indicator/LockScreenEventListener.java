package com.valbevia.weather.forecast.weather.indicator;

/**
 * Events the lock-screen pages report to the lock screen that shows them.
 */
public interface LockScreenEventListener {
    void unlock();

    /**
     * This is sent on touch, so the pager stops taking the sideways swipes.
     */
    void onHourListTouched();

    void onUnlockBarTouched();
}
