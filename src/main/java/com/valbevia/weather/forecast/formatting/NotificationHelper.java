/*
 * Turns the daily and ongoing notifications on and off through AlarmManager. Each enable and
 * disable pair rebuilds the same PendingIntent, with the same target, request code and flags, so
 * cancel matches the alarm set earlier. The ongoing alarm only repeats; the first post comes
 * directly from NotificationService.
 */
package com.valbevia.weather.forecast.formatting;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;

import com.valbevia.weather.forecast.receiver.AlarmOngoingNotification;
import com.valbevia.weather.forecast.service.AlarmService;
import com.valbevia.weather.forecast.service.NotificationService;

import java.util.Calendar;

/**
 * Schedules the two weather notifications. The daily one: an alarm each day at
 * DAILY_NOTIFICATION_HOUR starts AlarmService with that HOUR_OF_DAY. The ongoing one (id 1122):
 * NotificationService posts it now, and AlarmOngoingNotification has it reposted every 15 minutes.
 */
public class NotificationHelper {
    /**
     * Also serves as the daily PendingIntent's request code and as the value of its HOUR_OF_DAY
     * extra.
     */
    private static final int DAILY_NOTIFICATION_HOUR = 7;
    /**
     * Also serves as the ongoing broadcast's request code and as the notification id that
     * disableOngoingNotification cancels.
     */
    private static final int ONGOING_NOTIFICATION_ID = 1122;

    public static void enableDailyNotification(Context context) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, DAILY_NOTIFICATION_HOUR);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // If 7:00 today has already passed, for example when enabling at 9:30, the first alarm
        // moves to 7:00 tomorrow rather than firing at once.
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        // RTC_WAKEUP wakes the device for the daily alarm, which repeats every INTERVAL_DAY.
        alarmManager(context).setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, dailyAlarm(context));
    }

    public static void disableDailyNotification(Context context) {
        alarmManager(context).cancel(dailyAlarm(context));
    }

    public static void enableOngoingNotification(Context context) {
        // Posts at once instead of waiting fifteen minutes for the first alarm.
        NotificationService.start(context, new Intent());
        // RTC does not wake the device, and the inexact repeat lets the system batch the alarm
        // with others.
        alarmManager(context).setInexactRepeating(AlarmManager.RTC,
                System.currentTimeMillis() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                AlarmManager.INTERVAL_FIFTEEN_MINUTES, ongoingAlarm(context));
    }

    public static void disableOngoingNotification(Context context) {
        // The alarm is cancelled before the notification is removed, so the alarm cannot post it
        // again.
        alarmManager(context).cancel(ongoingAlarm(context));
        NotificationManagerCompat.from(context).cancel(ONGOING_NOTIFICATION_ID);
    }

    /** Reposts the ongoing notification, e.g. with new units or another first address. */
    public static void updateNotification(Context context) {
        NotificationService.start(context, new Intent());
    }

    private static AlarmManager alarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private static PendingIntent dailyAlarm(Context context) {
        Intent intent = new Intent(context, AlarmService.class);
        intent.putExtra("HOUR_OF_DAY", DAILY_NOTIFICATION_HOUR);
        // FLAG_UPDATE_CURRENT makes an existing matching PendingIntent take the new extras.
        return PendingIntent.getService(context, DAILY_NOTIFICATION_HOUR, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static PendingIntent ongoingAlarm(Context context) {
        return PendingIntent.getBroadcast(context, ONGOING_NOTIFICATION_ID,
                new Intent(context, AlarmOngoingNotification.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
