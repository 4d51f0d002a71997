package com.valbevia.weather.forecast.weather.listeners;

/** Told when the lock-screen switch changes; from names the place that changed it. */
public interface LockSettingsListener {
    /**
     * isEnabled is the switch's new state.
     */
    void onLockSettingsChanged(boolean isEnabled, String from);
}
