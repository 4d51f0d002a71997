/*
 * Restarts the ongoing notification through NotificationService, but only when its preference flag
 * is on. Any exception is logged and does not escape onReceive.
 */
package com.valbevia.weather.forecast.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valbevia.weather.forecast.database.PreferenceHelper;
import com.valbevia.weather.forecast.service.NotificationService;
import com.utility.DebugLog;

/**
 * This class extends BroadcastReceiver provides features when receiving broadcast notifications.
 */
public class AlarmOngoingNotification extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try{
            DebugLog.loge("");
           if(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", context)){
               NotificationService.start(context, new Intent());
           }
        }catch (Exception e){
            DebugLog.loge(e);
        }
    }
}
