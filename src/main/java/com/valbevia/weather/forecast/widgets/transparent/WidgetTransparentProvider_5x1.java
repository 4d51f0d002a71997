/*
 * Builds and publishes the RemoteViews for one single-row transparent widget instance. It looks up
 * the widget's address through a lazily created AddressStore and picks a layout variant from the
 * display flags. It fills the summary, icon, current temperature, today's high and low and the
 * address's local time. If no weather is cached it shows "--" placeholders and the device time,
 * and it may request a refresh. It ends by attaching click intents and pushing the views to
 * AppWidgetManager.
 */
package com.valbevia.weather.forecast.widgets.transparent;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import com.valbevia.weather.forecast.R;
import com.valbevia.weather.forecast.formatting.DateFormatter;
import com.valbevia.weather.forecast.formatting.WeatherUtils;
import com.valbevia.weather.forecast.database.ApplicationModules;
import com.valbevia.weather.forecast.models.Location.Address;
import com.valbevia.weather.forecast.models.weather.WeatherEntity;
import com.valbevia.weather.forecast.widgets.AddressStore;
import com.valbevia.weather.forecast.widgets.WidgetHelper;
import com.valbevia.weather.forecast.widgets.WidgetSettings;
import com.valbevia.weather.forecast.widgets.base.BaseWidgetProvider;
import com.utility.UtilsLib;

import java.util.TimeZone;

public class WidgetTransparentProvider_5x1 extends BaseWidgetProvider {
    @Override
    public Class getPageClass() {
        return WidgetTransparentProvider_5x1.class;
    }

    @Override
    public int getLayoutResource(Context context) {
        // The first true flag decides, so the details variant beats the settings and header
        // variants; the plain layout is the fallback.
        if (canShowDetails(context)) {
            return R.layout.view_widget_transparent_5x1_note8;
        }
        if (canShowSetting(context)) {
            return R.layout.view_widget_transparent_5x1_s8;
        }
        if (canShowHeader(context)) {
            return R.layout.view_widget_transparent_5x1_hl;
        }
        return R.layout.view_widget_transparent_5x1;
    }

    @Override
    public int getRowCount() {
        return 1;
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // The store is built on first use and kept in the field for later updates.
        if (this.pager == null) {
            this.pager = new AddressStore();
        }
        int addressIndex = WidgetHelper.getAddressIndex(context, appWidgetId);
        Address address = this.pager.getAddress(context, addressIndex, appWidgetId);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutResource(context));
        applyTransparentBackground(context, remoteViews, appWidgetId, WidgetSettings.getTransparentWidgetOpacity(context));
        // If no address resolves, everything prepared above is discarded in favour of the empty
        // view, which is still published at the end.
        if (address == null) {
            remoteViews = buildTransparentEmptyView(context, appWidgetId);
        } else {
            String addressId = ApplicationModules.getAddressId(address);
            WeatherEntity weatherEntity = this.pager.getWeatherEntity(context, address);
            remoteViews.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
            // This device-time-zone date is overwritten in both branches below.
            remoteViews.setTextViewText(R.id.tv_widget_date, formatDate(context, TimeZone.getDefault().getID()));
            boolean refreshStarted = false;
            if (weatherEntity != null) {
                // This offset drives the clock strings, so the time shown is the address's local
                // time.
                int utcOffset = getUtcOffset(address, weatherEntity);
                remoteViews.setTextViewText(R.id.tv_widget_date, formatDate(context, weatherEntity.getTimezone()));
                remoteViews.setTextViewText(R.id.tv_summary, WeatherUtils.getLocalizedSummary(weatherEntity.getCurrently().getSummary(), context));
                remoteViews.setImageViewResource(R.id.iv_summary, getWeatherIconResource(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));
                if (temperatureUnit.equals("C")) {
                    // Each temperature is rounded before the Fahrenheit conversion and again after
                    // it. For example, a current 71.6 enters the conversion as 72, and the high
                    // and low come from the first daily entry, which must exist.
                    remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
                    remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                    remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
                } else {
                    remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weatherEntity.getCurrently().getTemperature()))));
                    remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax()))));
                    remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin()))));
                }
                // The 24-hour branch clears the AM/PM view so it shows nothing.
                if (timeFormat.equals("12h")) {
                    remoteViews.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatCurrentTime(utcOffset, "hh:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, DateFormatter.formatCurrentTime(utcOffset, "a"));
                } else {
                    remoteViews.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatCurrentTime(utcOffset, "HH:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, "");
                }
                // A refresh needs the helper's approval, a network connection and data at least
                // 1,800,000 ms (30 minutes) old. The animated icon is not shown for a refresh
                // started here.
                if (WidgetHelper.needsRefresh(addressId) && UtilsLib.isNetworkConnect(context) && System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 1800000) {
                    startRefreshService(context, address);
                }
            } else {
                // Without cached weather the age test is dropped, and the flag records that a
                // refresh was requested in this call.
                if (WidgetHelper.needsRefresh(addressId) && UtilsLib.isNetworkConnect(context)) {
                    startRefreshService(context, address);
                    refreshStarted = true;
                }
                // Only the summary, temperatures, icon and clock are filled here, using the device
                // clock because no forecast offset exists.
                remoteViews.setTextViewText(R.id.tv_widget_date, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
                remoteViews.setTextViewText(R.id.tv_summary, "--");
                remoteViews.setTextViewText(R.id.tv_temp, "--");
                remoteViews.setTextViewText(R.id.tv_temp_max, "--");
                remoteViews.setTextViewText(R.id.tv_temp_min, "--");
                remoteViews.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
                if (timeFormat.equals("12h")) {
                    remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
                } else {
                    remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, "");
                }
            }
            // The icon swap below follows updateRefreshState and acts on this views object, so a
            // refresh started in this call is published with the animated icon.
            updateRefreshState(context, appWidgetId);
            if (refreshStarted) {
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }
            // Intents are bound last, after all content has been set.
            bindPendingIntents(context, remoteViews, appWidgetId, address);
        }
        // Publishes whichever views object is current: the filled layout or the empty view.
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }
}
