package com.valbevia.weather.forecast.utils;

import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.AlarmClock;
import android.provider.CalendarContract;

import com.valbevia.weather.forecast.R;

/**
 * Widget actions: reloading a widget's lists, opening the calendar and the alarm clock.
 */
public class AppUtils {

    /** The widget's hourly and daily lists reload their rows (their factories' onDataSetChanged). */
    public static void refreshWidget(Context context, int appWidgetId) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_hourly_list);
        manager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_daily_list);
    }

    /** The calendar app at today. */
    public static void openCalendar(Context context) {
        // Builds the calendar's time/<ms> URI, which opens it at that instant, here the current
        // time.
        Uri.Builder uri = CalendarContract.CONTENT_URI.buildUpon().appendPath("time");
        ContentUris.appendId(uri, System.currentTimeMillis());
        // NEW_TASK lets a non-activity context, such as a widget's, start it.
        context.startActivity(new Intent(Intent.ACTION_VIEW, uri.build()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static void openAlarmClock(Context context) {
        // Shows the alarm list rather than setting an alarm.
        context.startActivity(new Intent(AlarmClock.ACTION_SHOW_ALARMS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
