/*
 * Renders a three-row transparent weather widget for one saved place. Each update looks up the
 * widget's address, reads cached weather through the shared pager and fills a RemoteViews with
 * place, date, clock, condition, temperatures, humidity, UV, moon phase, precipitation and wind.
 * After the fields are filled, and only when an address exists, it binds list adapters and calls
 * AppUtils.refreshWidget for the widget. With no cached weather, fields show dashes and a refresh
 * may start immediately; with no address, the empty layout is used instead. Layout flags,
 * background, the refresh service and intent binding come from the base provider.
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

public class WidgetTransparentProvider_4x3 extends BaseWidgetProvider {

    @Override
    public Class getPageClass() {
        return WidgetTransparentProvider_4x3.class;
    }

    /**
     * Returns the first matching variant in the order details, setting, header. When none of the
     * flags is true, the plain 4x3 layout is used.
     */
    @Override
    public int getLayoutResource(Context context) {
        if (canShowDetails(context)) {
            return R.layout.view_widget_transparent_4x3_note8;
        }

        if (canShowSetting(context)) {
            return R.layout.view_widget_transparent_4x3_s8;
        }

        if (canShowHeader(context)) {
            return R.layout.view_widget_transparent_4x3_hl;
        }

        return R.layout.view_widget_transparent_4x3;
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // The pager is created on the first update and reused by this provider instance
        // afterwards.
        if (pager == null) {
            pager = new AddressStore();
        }
        // The widget id's stored index picks the saved place to display.
        int addressIndex = WidgetHelper.getAddressIndex(context, appWidgetId);
        Address address = pager.getAddress(context, addressIndex, appWidgetId);
        boolean refreshStarted = false;
        // The layout is chosen for each update, so changes to the base-class flags show up on the
        // next redraw.
        RemoteViews rv = new RemoteViews(context.getPackageName(), getLayoutResource(context));
        // This early date is replaced below by a date in the weather's own zone, or by a
        // device-clock date when there is no weather.
        rv.setTextViewText(R.id.tv_widget_date, formatDate(context, formatDate(context, (TimeZone.getDefault().getID()))));
        applyTransparentBackground(context, rv, appWidgetId, WidgetSettings.getTransparentWidgetOpacity(context));

        // A missing address replaces the view with the empty layout, which drops the date and
        // background set above.
        if (address == null) {
            rv = buildTransparentEmptyView(context, appWidgetId);
        } else {
            String addressId = ApplicationModules.getAddressId(address);
            WeatherEntity weather = pager.getWeatherEntity(context, address);
            rv.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
            if (weather != null) {
                // The offset derived from the address and its weather makes the clock show the
                // place's local time.
                int gmtOffset = getUtcOffset(address, weather);
                rv.setTextViewText(R.id.tv_widget_date, formatDate(context, weather.getTimezone()));
                rv.setTextViewText(R.id.tv_summary, WeatherUtils.getLocalizedSummary(weather.getCurrently().getSummary(), context));
                // Humidity is stored as a fraction; scaling and rounding turns 0.634 into "63%".
                rv.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weather
                        .getCurrently().getHumidity() * 100.0)) + "%");
                rv.setTextViewText(R.id.tv_uv_index, WeatherUtils.getUvIndexDescription(context, weather
                        .getCurrently().getUvIndex()));
                rv.setImageViewResource(R.id.iv_summary, getWeatherIconResource(weather.getCurrently().getSummary(), weather.getCurrently().getIcon()));
                // The first daily entry's moon phase is text that has to parse as a number,
                // because Double.parseDouble has no fallback here.
                rv.setImageViewResource(R.id.iv_moon_phases, WeatherUtils.getMoonPhaseIcon(Double.parseDouble(weather.getDaily().getData().get(0).getMoonPhase())));

                // Rounding happens before and after conversion, so 71.6 becomes 72 first. High and
                // low read the first daily entry, which therefore has to exist.
                if (temperatureUnit.equals("C")) {
                    rv.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weather.getCurrently().getTemperature())))));
                    rv.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weather.getDaily().getData().get(0).getTemperatureMax())))));
                    rv.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weather.getDaily().getData().get(0).getTemperatureMin())))));
                } else {
                    rv.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weather.getCurrently().getTemperature()))));
                    rv.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weather.getDaily().getData().get(0).getTemperatureMax()))));
                    rv.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weather.getDaily().getData().get(0).getTemperatureMin()))));
                }

                // The 12-hour form shows the AM/PM marker in its own view; the 24-hour form writes
                // an empty marker.
                if (timeFormat.equals("12h")) {
                    rv.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatCurrentTime(gmtOffset, "hh:mm"));
                    rv.setTextViewText(R.id.tv_time_type, DateFormatter.formatCurrentTime(gmtOffset, "a"));
                } else {
                    rv.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatCurrentTime(gmtOffset, "HH:mm"));
                    rv.setTextViewText(R.id.tv_time_type, "");
                }
                // The probability is parsed as a float, multiplied by 100 and truncated, so "0.5"
                // gives "(type) 50%" and "0.999" gives 99. A null probability is treated as "0".
                StringBuilder sb = new StringBuilder();
                sb.append("(").append(WeatherUtils.getPrecipTypeName(context, weather
                        .getCurrently().getPrecipType())).append(")");
                try {
                    sb.append(" ").append((int) (Float.parseFloat(weather.getCurrently().getPrecipProbability() == null ? "0" : weather.getCurrently().getPrecipProbability()) * 100));
                } catch (NumberFormatException e) {
                    // The space is already in the builder, so a failed parse still yields "(type)
                    // 0%".
                    sb.append(0);
                }
                sb.append("%");
                rv.setTextViewText(R.id.tv_rain_probability, sb.toString());
                // The current wind speed is formatted by the base provider's helper.
                rv.setTextViewText(R.id.tv_wind, formatWindSpeed(context, weather.getCurrently().getWindSpeed()));
                // Refresh in the background when the cached data is older than 30 minutes
                if (WidgetHelper.needsRefresh(addressId)) {
                    if (UtilsLib.isNetworkConnect(context)) {
                        // The age in milliseconds is compared with 1,800,000 (30 * 60 * 1000), so
                        // data updated 29 minutes ago is kept. refreshStarted stays false here, so
                        // the animated icon is not shown.
                        if (System.currentTimeMillis() - weather.getUpdatedTime() >= 30 * 60 * 1000) {
                            startRefreshService(context, address);
                        }
                    }
                }
            } else {

                // With no cached weather, a refresh starts whenever the helper allows it and the
                // network is up, without an age check. refreshStarted lets the animated icon be
                // shown below.
                if (WidgetHelper.needsRefresh(addressId)) {
                    if (UtilsLib.isNetworkConnect(context)) {
                        refreshStarted = true;
                        startRefreshService(context, address);
                    }
                }

                // The date is taken from the device clock as full weekday, month name and
                // two-digit day. The moon phase icon is left as the layout defines it.
                rv.setTextViewText(R.id.tv_widget_date, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
                rv.setTextViewText(R.id.tv_summary, "--");
                rv.setTextViewText(R.id.tv_temp, "--");
                rv.setTextViewText(R.id.tv_temp_max, "--");
                rv.setTextViewText(R.id.tv_temp_min, "--");
                rv.setTextViewText(R.id.tv_wind, "--");
                rv.setTextViewText(R.id.tv_rain_probability, "--");
                rv.setTextViewText(R.id.tv_humidity, "--");
                rv.setTextViewText(R.id.tv_uv_index, "--");
                rv.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
                // The clock uses device time, because there is no weather offset.
                if (timeFormat.equals("12h")) {
                    rv.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                    rv.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
                } else {
                    rv.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                    rv.setTextViewText(R.id.tv_time_type, "");
                }
            }
            // List adapters are bound, and AppUtils.refreshWidget is called for this widget id, on
            // every update that has an address. Both run before the refresh state and the icon
            // swap; the empty-address path skips both.
            bindListAdapters(context, rv, appWidgetId);
            AppUtils.refreshWidget(context, appWidgetId);
            updateRefreshState(context, appWidgetId);
            // The icon swap only changes this rv and only happens when this call started a
            // refresh.
            if (refreshStarted) {
                rv.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                rv.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }
            // Pending intents are bound to the finished rv for this widget and its address.
            bindPendingIntents(context, rv, appWidgetId, address);
        }
        // The populated or empty view is pushed for this widget id.
        appWidgetManager.updateAppWidget(appWidgetId, rv);
    }

    /**
     * Reports three rows for this size to the base provider.
     */
    @Override
    public int getRowCount() {
        return 3;
    }
}
