/*
 * After boot, reads the stored feature flags and turns back on each part that was enabled: the
 * screen receiver for weather news, the ongoing and daily notifications, and the lock screen
 * service. The location service is started with no condition. All steps share one try block, so an
 * exception in one step skips every step after it and is only printed.
 */
package com.valbevia.weather.forecast.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valbevia.weather.forecast.database.PreferenceHelper;
import com.valbevia.weather.forecast.formatting.NotificationHelper;
import com.valbevia.weather.forecast.news.WeatherNewsHelper;
import com.valbevia.weather.forecast.service.LocationService;
import com.valbevia.weather.forecast.service.ServiceLockScreen;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;

/**
 * This class provides functionality for restarting the service after boot.
 */
public class BootUpReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLog.loge("BootUpReceiver");

        try {
            // The screen receiver needs both the weather news setting and overlay permission; if
            // either is missing this step is skipped.
            if (WeatherNewsHelper.isWeatherNewsEnabled(context) && RuntimePermissions.checkOverlayPermission(context)) {
                WeatherNewsHelper.registerScreenReceiver(context);
            }
            // start OnGoing notifications
            if (PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", context)) {
                NotificationHelper.enableOngoingNotification(context);
            }
            // start notifications
            if (PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION", context)) {
                NotificationHelper.enableDailyNotification(context);
            }
            // start lock screen service.
            if(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context)){
                context.startService(new Intent(context, ServiceLockScreen.class));
            }
            // start location service
            context.startService(new Intent(context,LocationService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
