/*
 * Builds and publishes the RemoteViews for one two-row transparent widget instance. It resolves
 * the widget's address through a lazily created AddressStore and chooses a layout variant from the
 * display flags. With cached weather it fills conditions, humidity, UV, moon phase, temperatures,
 * precipitation, wind and the address's local time; without it, it shows "--" placeholders and the
 * device clock. It may start a background refresh, binds click intents, and always finishes by
 * calling updateAppWidget.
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

public class WidgetTransparentProvider_5x2 extends BaseWidgetProvider {
    @Override
    public Class getPageClass() {
        return WidgetTransparentProvider_5x2.class;
    }

    @Override
    public int getLayoutResource(Context context) {
        // The flags are tested in priority order and the first true one wins; the plain layout is
        // used only if none hold.
        if (canShowDetails(context)) {
            return R.layout.view_widget_transparent_5x2_note8;
        }
        if (canShowSetting(context)) {
            return R.layout.view_widget_transparent_5x2_s8;
        }
        if (canShowHeader(context)) {
            return R.layout.view_widget_transparent_5x2_hl;
        }
        return R.layout.view_widget_transparent_5x2;
    }

    @Override
    public int getRowCount() {
        return 2;
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // The store is created once and reused through the field on later updates.
        if (this.pager == null) {
            this.pager = new AddressStore();
        }
        int addressIndex = WidgetHelper.getAddressIndex(context, appWidgetId);
        Address address = this.pager.getAddress(context, addressIndex, appWidgetId);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutResource(context));
        applyTransparentBackground(context, remoteViews, appWidgetId, WidgetSettings.getTransparentWidgetOpacity(context));
        // With no address, the tinted views built above are replaced by the empty view, and that
        // replacement is what gets published.
        if (address == null) {
            remoteViews = buildTransparentEmptyView(context, appWidgetId);
        } else {
            String addressId = ApplicationModules.getAddressId(address);
            WeatherEntity weatherEntity = this.pager.getWeatherEntity(context, address);
            remoteViews.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
            // This default date uses the device time zone and is overwritten in both branches
            // below.
            remoteViews.setTextViewText(R.id.tv_widget_date, formatDate(context, TimeZone.getDefault().getID()));
            boolean refreshStarted = false;
            if (weatherEntity != null) {
                // The offset makes every clock string in this branch show the address's local
                // time.
                int utcOffset = getUtcOffset(address, weatherEntity);
                remoteViews.setTextViewText(R.id.tv_widget_date, formatDate(context, weatherEntity.getTimezone()));
                remoteViews.setTextViewText(R.id.tv_summary, WeatherUtils.getLocalizedSummary(weatherEntity.getCurrently().getSummary(), context));
                // A humidity fraction of 0.634 becomes 63.4, rounds to 63 and is shown as "63%".
                remoteViews.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weatherEntity.getCurrently().getHumidity() * 100.0)) + "%");
                remoteViews.setTextViewText(R.id.tv_uv_index, WeatherUtils.getUvIndexDescription(context, weatherEntity.getCurrently().getUvIndex()));
                remoteViews.setImageViewResource(R.id.iv_summary, getWeatherIconResource(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));
                // The moon phase and the high and low read daily entry 0, so the list must not be
                // empty. A non-numeric moon phase string has no fallback here, unlike the
                // probability parse below.
                remoteViews.setImageViewResource(R.id.iv_moon_phases, WeatherUtils.getMoonPhaseIcon(Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase())));
                if (temperatureUnit.equals("C")) {
                    // Values are treated as Fahrenheit, rounded to whole degrees before conversion
                    // (71.6 becomes 72) and rounded again after it.
                    remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
                    remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                    remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
                } else {
                    // In the other unit the stored value is just shown as a whole number.
                    remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weatherEntity.getCurrently().getTemperature()))));
                    remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax()))));
                    remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin()))));
                }
                // The AM/PM marker has its own view in 12-hour mode. The 24-hour branch empties it
                // so no marker from an earlier update remains.
                if (timeFormat.equals("12h")) {
                    remoteViews.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatCurrentTime(utcOffset, "hh:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, DateFormatter.formatCurrentTime(utcOffset, "a"));
                } else {
                    remoteViews.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatCurrentTime(utcOffset, "HH:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, "");
                }
                // Assembles text such as "(rain) 25%" from the precipitation type and its
                // probability.
                StringBuilder sb = new StringBuilder();
                sb.append("(");
                sb.append(WeatherUtils.getPrecipTypeName(context, weatherEntity.getCurrently().getPrecipType()));
                sb.append(")");
                sb.append(" ");
                try {
                    String precipProbability = weatherEntity.getCurrently().getPrecipProbability();
                    if (precipProbability == null) {
                        precipProbability = "0";
                    }
                    // A null probability is treated as "0". The cast truncates, so 0.999 becomes
                    // 99.9 and shows as 99.
                    sb.append((int) (Float.parseFloat(precipProbability) * 100.0f));
                } catch (NumberFormatException unused) {
                    // A probability that does not parse still yields the "(type) 0%" form.
                    sb.append("0");
                }
                sb.append("%");
                remoteViews.setTextViewText(R.id.tv_rain_probability, sb.toString());
                remoteViews.setTextViewText(R.id.tv_wind, formatWindSpeed(context, weatherEntity.getCurrently().getWindSpeed()));
                // A refresh starts only if the helper allows it, the device is online and the data
                // is at least 1,800,000 ms (30 minutes) old. The animated icon is not enabled for
                // this case.
                if (WidgetHelper.needsRefresh(addressId) && UtilsLib.isNetworkConnect(context) && System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 1800000) {
                    startRefreshService(context, address);
                }
            } else {
                // With no cached weather the age check is skipped, and the flag notes that a
                // refresh began so the icon can be swapped below.
                if (WidgetHelper.needsRefresh(addressId) && UtilsLib.isNetworkConnect(context)) {
                    startRefreshService(context, address);
                    refreshStarted = true;
                }
                // Placeholders use the device clock and time zone because no forecast offset is
                // known.
                remoteViews.setTextViewText(R.id.tv_widget_date, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
                remoteViews.setTextViewText(R.id.tv_summary, "--");
                remoteViews.setTextViewText(R.id.tv_temp, "--");
                remoteViews.setTextViewText(R.id.tv_temp_max, "--");
                remoteViews.setTextViewText(R.id.tv_temp_min, "--");
                remoteViews.setTextViewText(R.id.tv_wind, "--");
                remoteViews.setTextViewText(R.id.tv_rain_probability, "--");
                remoteViews.setTextViewText(R.id.tv_humidity, "--");
                remoteViews.setTextViewText(R.id.tv_uv_index, "--");
                remoteViews.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
                if (timeFormat.equals("12h")) {
                    remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
                } else {
                    remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, "");
                }
            }
            // The swap below follows updateRefreshState on this views object, so a refresh begun
            // in this call is published with the animated icon.
            updateRefreshState(context, appWidgetId);
            if (refreshStarted) {
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }
            // Click intents are bound after all content on the views object that is pushed next.
            bindPendingIntents(context, remoteViews, appWidgetId, address);
        }
        // The widget changes on screen only with this call, which publishes the filled views or
        // the empty view.
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);

    }

}
