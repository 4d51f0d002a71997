/*
 * Keeps a context so callers can ask NotificationManagerCompat whether this app's notifications
 * are allowed.
 */
package com.valbevia.weather.forecast.formatting;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

/** Whether the system lets the app post notifications. */
public class ForecastHelper {

    private final Context context;

    public ForecastHelper(Context context) {
        this.context = context;
    }

    public boolean areNotificationsEnabled() {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
