/*
 * Reacts only to screen-on broadcasts and may queue the weather news job. When at least a minute
 * has passed since the previous screen-on, it refreshes widgets, restarts the ongoing notification
 * service before Android 8, and starts the location service. The last screen-on time is kept in
 * shared preferences.
 */
package com.valbevia.weather.forecast.news;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.valbevia.weather.forecast.formatting.WeatherUtils;
import com.valbevia.weather.forecast.database.PreferenceHelper;
import com.valbevia.weather.forecast.service.LocationService;
import com.valbevia.weather.forecast.service.NotificationService;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.utility.SharedPreference;

public class ScreenStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        DebugLog.loge("action: " + action);
        if (action != null && action.equals(Intent.ACTION_SCREEN_ON)) {
            checkAndStartNewsService(context);
            handleScreenOn(context);
        }
    }

    public void checkAndStartNewsService(Context context) {
        DebugLog.loge("can Show Weather News: " + WeatherNewsHelper.shouldShowWeatherNews(context));

        // The news job is queued only when WeatherNewsHelper allows it and overlay permission is
        // granted; enqueue failures are printed, not rethrown.
        if (WeatherNewsHelper.shouldShowWeatherNews(context) && RuntimePermissions.checkOverlayPermission(context)) {
            try {
                GetDataNewsService.enqueueWork(context, new Intent());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void handleScreenOn(Context context) {
        long last_time_screen_on = SharedPreference.getLong(context, "last_time_screen_on", 0L);
        // The new time is stored before the check, so each gap is measured from the previous
        // screen-on whether or not that one triggered work. After a first run, screen-ons 40 s
        // apart each see 40000 ms < 60000 and skip the work. The very first call reads the default
        // 0 and always passes.
        SharedPreference.setLong(context, "last_time_screen_on", System.currentTimeMillis());
        if (System.currentTimeMillis() - last_time_screen_on > 60 * 1000) {
            DebugLog.loge("LAST_TIME_SCREEN_ON greater than 1 minute");
            WeatherUtils.updateWidgets(context);
            // Runs only below Android 8 (O), and only when the ongoing notification preference is
            // on.
            if (PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", context) && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                Intent serviceIntent = new Intent();
                NotificationService.start(context, serviceIntent);
            }
            if (WeatherUtils.isLocationProviderEnabled(context) && WeatherUtils.canStartLocationService(context)) {
                try {
                    context.startService(new Intent(context, LocationService.class));
                } catch (Exception e) {
                    DebugLog.loge(e);
                }
            }
        }
    }
}
