/*
 * Handles two broadcasts. On the per-minute time tick, the work runs on a new thread so onReceive
 * returns at once. On the custom refresh action, it restarts NotificationService with an empty
 * intent. Other actions do nothing.
 */
package com.valbevia.weather.forecast.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valbevia.weather.forecast.formatting.WeatherUtils;
import com.valbevia.weather.forecast.service.NotificationService;
import com.utility.DebugLog;

public class ClockReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        DebugLog.logd("ON_TICK");

        if (Intent.ACTION_TIME_TICK.equals(intent.getAction())) {
            new Thread(()-> WeatherUtils.handleTimeTick(context)).start();
        } else if(intent.getAction().equals("REFRESH_ONGOING_NOTIFICATION")){
            NotificationService.start(context, new Intent());
        }
    }
}
