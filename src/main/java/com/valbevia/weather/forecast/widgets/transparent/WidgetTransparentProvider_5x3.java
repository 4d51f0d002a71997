/*
 * Draws the three-row transparent weather widget from the cached forecast for the widget's
 * address. updateWidget resolves the address through an AddressStore held in the inherited pager
 * field, then fills in the address, date, local time, current conditions and today's high and low.
 * It hands the list adapters, refresh state and click intents to the base provider before pushing
 * the views to the AppWidgetManager. With no address it shows the base provider's empty view; with
 * an address but no weather it shows placeholders and may start a refresh.
 */
package com.valbevia.weather.forecast.widgets.transparent;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import com.valbevia.weather.forecast.R;
import com.valbevia.weather.forecast.database.ApplicationModules;
import com.valbevia.weather.forecast.formatting.DateFormatter;
import com.valbevia.weather.forecast.formatting.WeatherUtils;
import com.valbevia.weather.forecast.models.Location.Address;
import com.valbevia.weather.forecast.models.weather.WeatherEntity;
import com.valbevia.weather.forecast.utils.AppUtils;
import com.valbevia.weather.forecast.widgets.AddressStore;
import com.valbevia.weather.forecast.widgets.WidgetHelper;
import com.valbevia.weather.forecast.widgets.WidgetSettings;
import com.valbevia.weather.forecast.widgets.base.BaseWidgetProvider;
import com.utility.UtilsLib;

import java.util.TimeZone;

/**
 * Widget provider for the three-row transparent size; pager, temperatureUnit, timeFormat and the
 * helper calls come from BaseWidgetProvider.
 */
public class WidgetTransparentProvider_5x3 extends BaseWidgetProvider {

    @Override
    public Class getPageClass() {
        return WidgetTransparentProvider_5x3.class;
    }

    @Override
    public int getLayoutResource(Context context) {
        // The checks run in order and the first one that passes wins, so when details and settings
        // both apply the details layout is used.
        if (canShowDetails(context)) {
            return R.layout.view_widget_transparent_5x3_note8;
        } else if (canShowSetting(context)) {
            return R.layout.view_widget_transparent_5x3_s8;
        } else if (canShowHeader(context)) {
            return  R.layout.view_widget_transparent_5x3_hl;
        } else {
            return R.layout.view_widget_transparent_5x3;
        }
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // Created on first use and reused by later updates on this provider instance.
        if (pager == null) {
            pager = new AddressStore();
        }
        int addressIndex = WidgetHelper.getAddressIndex(context, appWidgetId);
        Address address = pager.getAddress(context, addressIndex, appWidgetId);

        // Opacity is applied to this layout before the address is checked.
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutResource(context));
        applyTransparentBackground(context, views, appWidgetId, WidgetSettings.getTransparentWidgetOpacity(context));
        if (address == null) {
            // The empty view replaces the layout just styled, so nothing set on it above carries
            // over.
            views = buildEmptyView(context, appWidgetId);
        } else {
            String addressId = ApplicationModules.getAddressId(address);
            WeatherEntity weatherData = pager.getWeatherEntity(context, address);

            boolean needsRefresh = false;
            views.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
            // The device-zone date is a fallback; the weather branch overwrites it using the
            // forecast's zone.
            views.setTextViewText(R.id.tv_widget_date, formatDate(context, TimeZone.getDefault().getID()));

            if (weatherData != null) {
                // The clock below is formatted with this offset, so it shows the address's local
                // time rather than the device's.
                int offset = getUtcOffset(address, weatherData);
                views.setTextViewText(R.id.tv_widget_date, formatDate(context, weatherData.getTimezone()));
                views.setTextViewText(R.id.tv_summary, WeatherUtils.getLocalizedSummary(weatherData.getCurrently().getSummary(), context));
                // Humidity arrives as a fraction: 0.63 times 100 rounds to 63 and is shown as 63%.
                views.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weatherData.getCurrently().getHumidity() * 100.0)) + "%");
                views.setTextViewText(R.id.tv_uv_index, WeatherUtils.getUvIndexDescription(context, weatherData.getCurrently().getUvIndex()));
                views.setImageViewResource(R.id.iv_summary, getWeatherIconResource(weatherData.getCurrently().getSummary(), weatherData.getCurrently().getIcon()));
                // The moon phase comes as text on the first daily entry and is parsed to a double
                // to pick the icon; today's high and low also come from that entry.
                views.setImageViewResource(R.id.iv_moon_phases,
                        WeatherUtils.getMoonPhaseIcon(Double.parseDouble(weatherData.getDaily().getData().get(0).getMoonPhase())));

                // The Celsius path rounds the Fahrenheit value, converts it and rounds again; the
                // other path shows the value rounded to a whole number.
                if (temperatureUnit.equals("C")) {
                    views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherData.getCurrently().getTemperature())))));
                    views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherData.getDaily().getData().get(0).getTemperatureMax())))));
                    views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherData.getDaily().getData().get(0).getTemperatureMin())))));
                } else {
                    views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weatherData.getCurrently().getTemperature()))));
                    views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weatherData.getDaily().getData().get(0).getTemperatureMax()))));
                    views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weatherData.getDaily().getData().get(0).getTemperatureMin()))));
                }
                // 12-hour mode splits the time into hh:mm and a separate AM/PM marker; 24-hour
                // mode clears the marker view.
                if (timeFormat.equals("12h")) {
                    views.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatCurrentTime(offset, "hh:mm"));
                    views.setTextViewText(R.id.tv_time_type, DateFormatter.formatCurrentTime(offset, "a"));
                } else {
                    views.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatCurrentTime(offset, "HH:mm"));
                    views.setTextViewText(R.id.tv_time_type, "");
                }
                // Builds text such as "(type) 35%" from a probability of 0.35; the int cast
                // truncates, so 0.357 also shows 35.
                StringBuilder infoBuilder = new StringBuilder();
                infoBuilder.append("(").append(WeatherUtils.getPrecipTypeName(context, weatherData.getCurrently().getPrecipType())).append(")");
                try {
                    infoBuilder.append(" ");
                    // A missing probability is read as "0"; a value that cannot be parsed falls to
                    // the catch, which appends 0 after the space already added.
                    float probability = Float.parseFloat(
                            weatherData.getCurrently().getPrecipProbability() == null ?
                                    "0" : weatherData.getCurrently().getPrecipProbability());
                    infoBuilder.append((int) (probability * 100));
                } catch (NumberFormatException e) {
                    infoBuilder.append("0");
                }
                infoBuilder.append("%");
                views.setTextViewText(R.id.tv_rain_probability, infoBuilder.toString());
                views.setTextViewText(R.id.tv_wind, formatWindSpeed(context, weatherData.getCurrently().getWindSpeed()));
                // With data present, a refresh starts only when the address is flagged, a network
                // is up and the data is at least 30 minutes old (1,800,000 ms); needsRefresh stays
                // false here, so no spinner is shown.
                if (WidgetHelper.needsRefresh(addressId)
                        && UtilsLib.isNetworkConnect(context)
                        && System.currentTimeMillis() - weatherData.getUpdatedTime() >= 30 * 60 * 1000) {
                    startRefreshService(context, address);
                }
            } else {
                // Without cached data there is no age to check, so only the flag and the network
                // decide; the result also drives the spinner below.
                needsRefresh = WidgetHelper.needsRefresh(addressId) && UtilsLib.isNetworkConnect(context);
                if (needsRefresh) {
                    startRefreshService(context, address);
                }
                // Date and time come from the device clock here because there is no forecast zone
                // to use.
                views.setTextViewText(R.id.tv_widget_date,
                        UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
                views.setTextViewText(R.id.tv_summary, "--");
                views.setTextViewText(R.id.tv_temp, "--");
                views.setTextViewText(R.id.tv_temp_max, "--");
                views.setTextViewText(R.id.tv_temp_min, "--");
                views.setTextViewText(R.id.tv_wind, "--");
                views.setTextViewText(R.id.tv_rain_probability, "--");
                views.setTextViewText(R.id.tv_humidity, "--");
                views.setTextViewText(R.id.tv_uv_index, "--");
                // The weather icon falls back to a fixed cloudy drawable while every value shows
                // dashes.
                views.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
                if (timeFormat.equals("12h")) {
                    views.setTextViewText(R.id.tv_widget_hour,
                            UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                    views.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
                } else {
                    views.setTextViewText(R.id.tv_widget_hour,
                            UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                    views.setTextViewText(R.id.tv_time_type, "");
                }
            }

            // These calls run only when an address exists; the empty view goes out without them.
            bindListAdapters(context, views, appWidgetId);
            AppUtils.refreshWidget(context, appWidgetId);
            updateRefreshState(context, appWidgetId);
            // This runs after updateRefreshState, so when a refresh was just started the icon swap
            // here is applied last.
            if (needsRefresh) {
                views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }
            bindPendingIntents(context, views, appWidgetId, address);
        }
        // Pushes either the empty view or the filled layout for this widget id.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public int getRowCount() {
        // Reports three rows to the base provider through this override.
        return 3;
    }

}
