/*
 * Builds and publishes the RemoteViews for one transparent-background widget instance. It resolves
 * the address saved for the widget id through a lazily created AddressStore and picks a layout
 * variant from the display flags. With cached weather it fills conditions, today's high and low,
 * moon phase, precipitation, wind and the address's local time; without it, it shows "--"
 * placeholders and the device time. It may start a background refresh, binds list adapters and
 * click intents, and always ends by pushing the views to AppWidgetManager.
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
import com.valbevia.weather.forecast.utils.AppUtils;
import com.valbevia.weather.forecast.widgets.AddressStore;
import com.valbevia.weather.forecast.widgets.WidgetHelper;
import com.valbevia.weather.forecast.widgets.WidgetSettings;
import com.valbevia.weather.forecast.widgets.base.BaseWidgetProvider;
import com.utility.UtilsLib;

import java.util.TimeZone;

public class WidgetTransparentProvider_4x4 extends BaseWidgetProvider {
    @Override
    public Class getPageClass() {
        return WidgetTransparentProvider_4x4.class;
    }

    @Override
    public int getLayoutResource(Context context) {
        // The checks run in a fixed order and the first true one wins, so when several flags hold
        // the details layout is used; the plain layout is used only when none hold.
        if (canShowDetails(context)) {
            return R.layout.view_widget_transparent_4x4_note8;
        }
        if (canShowSetting(context)) {
            return R.layout.view_widget_transparent_4x4_s8;
        }
        if (canShowHeader(context)) {
            return R.layout.view_widget_transparent_4x4_hl;
        }
        return R.layout.view_widget_transparent_4x4;
    }

    @Override
    public int getRowCount() {
        return 4;
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // The store is created on the first update and then kept in the field, so later updates
        // through this provider instance reuse it.
        if (this.pager == null) {
            this.pager = new AddressStore();
        }
        int addressIndex = WidgetHelper.getAddressIndex(context, appWidgetId);
        Address address = this.pager.getAddress(context, addressIndex, appWidgetId);
        // The layout is chosen again on every update, so a change in the display flags shows on
        // the next update.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutResource(context));
        applyTransparentBackground(context, remoteViews, appWidgetId, WidgetSettings.getTransparentWidgetOpacity(context));
        // When no address resolves, the views built and tinted above are dropped, and only the
        // empty view reaches updateAppWidget at the end.
        if (address == null) {
            remoteViews = buildTransparentEmptyView(context, appWidgetId);
        } else {
            String addressId = ApplicationModules.getAddressId(address);
            WeatherEntity weatherEntity = this.pager.getWeatherEntity(context, address);
            remoteViews.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
            // This date in the device time zone is only a default; both branches below overwrite
            // it, one with the forecast's time zone and the other with the device clock.
            remoteViews.setTextViewText(R.id.tv_widget_date, formatDate(context, TimeZone.getDefault().getID()));
            boolean refreshStarted = false;
            if (weatherEntity != null) {
                // The offset feeds every clock string in this branch, so the widget shows the
                // address's local time rather than the device's.
                int utcOffset = getUtcOffset(address, weatherEntity);
                remoteViews.setTextViewText(R.id.tv_widget_date, formatDate(context, weatherEntity.getTimezone()));
                remoteViews.setTextViewText(R.id.tv_summary, WeatherUtils.getLocalizedSummary(weatherEntity.getCurrently().getSummary(), context));
                // Humidity is a fraction scaled to a whole percent, e.g. 0.634 becomes 63.4,
                // rounds to 63 and shows as "63%".
                remoteViews.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weatherEntity.getCurrently().getHumidity() * 100.0)) + "%");
                remoteViews.setTextViewText(R.id.tv_uv_index, WeatherUtils.getUvIndexDescription(context, weatherEntity.getCurrently().getUvIndex()));
                remoteViews.setImageViewResource(R.id.iv_summary, getWeatherIconResource(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));
                // Moon phase and the high and low all read the first daily entry, so the daily
                // list must hold at least one item; unlike the precipitation value below, this
                // parse has no fallback for a non-numeric string.
                remoteViews.setImageViewResource(R.id.iv_moon_phases, WeatherUtils.getMoonPhaseIcon(Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase())));
                if (temperatureUnit.equals("C")) {
                    // Stored temperatures are treated as Fahrenheit and rounded to a whole degree
                    // before conversion, e.g. 71.6 becomes 72. The converted result is then
                    // rounded again for display.
                    remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
                    remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                    remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
                } else {
                    // Without conversion the stored value is shown rounded to a whole number.
                    remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weatherEntity.getCurrently().getTemperature()))));
                    remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax()))));
                    remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin()))));
                }
                if (timeFormat.equals("12h")) {
                    // In 12-hour mode the AM/PM marker goes to its own view. The 24-hour branch
                    // blanks that view so no marker from an earlier update remains.
                    remoteViews.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatCurrentTime(utcOffset, "hh:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, DateFormatter.formatCurrentTime(utcOffset, "a"));
                } else {
                    remoteViews.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatCurrentTime(utcOffset, "HH:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, "");
                }
                // Builds a label such as "(rain) 25%" from the precipitation type and a
                // probability fraction.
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
                    // The cast truncates rather than rounds, so 0.999 gives 99.9 and shows 99; a
                    // null probability counts as zero.
                    sb.append((int) (Float.parseFloat(precipProbability) * 100.0f));
                } catch (NumberFormatException unused) {
                    // A value that does not parse shows as "(type) 0%".
                    sb.append("0");
                }
                sb.append("%");
                remoteViews.setTextViewText(R.id.tv_rain_probability, sb.toString());
                remoteViews.setTextViewText(R.id.tv_wind, formatWindSpeed(context, weatherEntity.getCurrently().getWindSpeed()));
                // With cached data, a refresh starts only when the helper allows it, the device is
                // online and the data is at least 1,800,000 ms (30 minutes) old. refreshStarted
                // stays false here, so the refresh icon is not swapped for this case.
                if (WidgetHelper.needsRefresh(addressId) && UtilsLib.isNetworkConnect(context) && System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 1800000) {
                    startRefreshService(context, address);
                }
            } else {
                // With no cached weather the age check is skipped. The flag records the request so
                // the refresh icon can be swapped below.
                if (WidgetHelper.needsRefresh(addressId) && UtilsLib.isNetworkConnect(context)) {
                    startRefreshService(context, address);
                    refreshStarted = true;
                }
                // The placeholders use the device clock and time zone because no forecast offset
                // is known.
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
            bindListAdapters(context, remoteViews, appWidgetId);
            AppUtils.refreshWidget(context, appWidgetId);
            updateRefreshState(context, appWidgetId);
            // The swap is applied to this RemoteViews after updateRefreshState, so a refresh
            // started during this call is shown with the animated icon when the views are
            // published.
            if (refreshStarted) {
                // The static refresh icon is hidden and its animated twin is shown.
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }
            // Click intents are attached after all content, on the same views object that is
            // pushed below.
            bindPendingIntents(context, remoteViews, appWidgetId, address);
        }
        // Nothing reaches the home screen until this call, which publishes either the filled views
        // or the empty view.
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);

    }


}
