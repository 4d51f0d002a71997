/*
 * Draws the four-row transparent weather widget from the cached forecast for the widget's address.
 * updateWidget looks up the address through an AddressStore kept in the inherited pager field,
 * then writes the address, date, local clock, current conditions and today's range into one
 * RemoteViews. After that the base provider binds the list adapters, refresh state and click
 * intents, and the views go to the AppWidgetManager. A missing address yields the base provider's
 * empty view, and missing weather yields dashes plus a possible refresh.
 */
package com.valbevia.weather.forecast.widgets.transparent;

import android.app.Dialog;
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
 * Widget provider for the four-row transparent size; it relies on BaseWidgetProvider for pager,
 * temperatureUnit, timeFormat and the shared helpers.
 */
public class WidgetTransparentProvider_5x4 extends BaseWidgetProvider {

    @Override
    public Class getPageClass() {
        return WidgetTransparentProvider_5x4.class;
    }

    @Override
    public int getLayoutResource(Context context) {
        // Checked in order with the first true test winning: details, then settings, then header,
        // otherwise the plain layout.
        if (canShowDetails(context)) {
            return R.layout.view_widget_transparent_5x4_note8;
        } else if (canShowSetting(context)) {
            return R.layout.view_widget_transparent_5x4_s8;
        } else if (canShowHeader(context)) {
            return  R.layout.view_widget_transparent_5x4_hl;
        } else {
            return R.layout.view_widget_transparent_5x4;
        }
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // The store is made only once per provider instance and kept for later updates.
        if (pager == null) {
            pager = new AddressStore();
        }
        int addressIndex = WidgetHelper.getAddressIndex(context, appWidgetId);
        Address address = pager.getAddress(context, addressIndex, appWidgetId);

        // The layout is picked and its background opacity applied before knowing whether an
        // address exists.
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutResource(context));
        applyTransparentBackground(context, views, appWidgetId, WidgetSettings.getTransparentWidgetOpacity(context));
        if (address == null) {
            // When no address is found, this swap drops the styled layout in favour of the empty
            // view.
            views = buildEmptyView(context, appWidgetId);
        } else {
            String addressId = ApplicationModules.getAddressId(address);
            WeatherEntity weatherData = pager.getWeatherEntity(context, address);

            boolean needsRefresh = false;
            views.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
            // Shown only if no forecast loads; otherwise the forecast's zone replaces this date.
            views.setTextViewText(R.id.tv_widget_date, formatDate(context, TimeZone.getDefault().getID()));

            if (weatherData != null) {
                // Offset for the address's time zone, used below so the clock follows the location
                // instead of the device.
                int offset = getUtcOffset(address, weatherData);
                views.setTextViewText(R.id.tv_widget_date, formatDate(context, weatherData.getTimezone()));
                views.setTextViewText(R.id.tv_summary, WeatherUtils.getLocalizedSummary(weatherData.getCurrently().getSummary(), context));
                // A humidity of 0.48 becomes 48 after scaling and rounding, shown as 48%.
                views.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weatherData.getCurrently().getHumidity() * 100.0)) + "%");
                views.setTextViewText(R.id.tv_uv_index, WeatherUtils.getUvIndexDescription(context, weatherData.getCurrently().getUvIndex()));
                views.setImageViewResource(R.id.iv_summary, getWeatherIconResource(weatherData.getCurrently().getSummary(), weatherData.getCurrently().getIcon()));
                // The first daily entry supplies the moon phase as text, parsed here to a double,
                // as well as today's high and low below.
                views.setImageViewResource(R.id.iv_moon_phases,
                        WeatherUtils.getMoonPhaseIcon(Double.parseDouble(weatherData.getDaily().getData().get(0).getMoonPhase())));

                // For Celsius the Fahrenheit reading is rounded, converted and rounded again;
                // otherwise it is shown as a rounded whole number.
                if (temperatureUnit.equals("C")) {
                    views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherData.getCurrently().getTemperature())))));
                    views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherData.getDaily().getData().get(0).getTemperatureMax())))));
                    views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherData.getDaily().getData().get(0).getTemperatureMin())))));
                } else {
                    views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weatherData.getCurrently().getTemperature()))));
                    views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weatherData.getDaily().getData().get(0).getTemperatureMax()))));
                    views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weatherData.getDaily().getData().get(0).getTemperatureMin()))));
                }
                // The 12-hour form puts hh:mm and the AM/PM marker in separate views; the 24-hour
                // form empties the marker.
                if (timeFormat.equals("12h")) {
                    views.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatCurrentTime(offset, "hh:mm"));
                    views.setTextViewText(R.id.tv_time_type, DateFormatter.formatCurrentTime(offset, "a"));
                } else {
                    views.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatCurrentTime(offset, "HH:mm"));
                    views.setTextViewText(R.id.tv_time_type, "");
                }
                // Yields text like "(type) 62%" for a probability of 0.62; casting to int drops
                // any fraction, so 0.629 also gives 62.
                StringBuilder infoBuilder = new StringBuilder();
                infoBuilder.append("(").append(WeatherUtils.getPrecipTypeName(context, weatherData.getCurrently().getPrecipType())).append(")");
                try {
                    infoBuilder.append(" ");
                    // A null probability is parsed as "0"; unparsable text leads to 0.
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
                // A refresh starts here only if the address is flagged, the device is online and
                // the cached data is 30 minutes old or more; the local flag stays false, so the
                // spinner is not shown.
                if (WidgetHelper.needsRefresh(addressId)
                        && UtilsLib.isNetworkConnect(context)
                        && System.currentTimeMillis() - weatherData.getUpdatedTime() >= 30 * 60 * 1000) {
                    startRefreshService(context, address);
                }
            } else {
                // With nothing cached there is no age check; the flag and network alone decide,
                // and the result also controls the spinner.
                needsRefresh = WidgetHelper.needsRefresh(addressId) && UtilsLib.isNetworkConnect(context);
                if (needsRefresh) {
                    startRefreshService(context, address);
                }
                // Without forecast data the device clock and zone supply the date and time.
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
                // A fixed cloudy icon stands in while the other values show dashes.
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

            // Reached only when an address exists; the empty view is pushed without these
            // bindings.
            bindListAdapters(context, views, appWidgetId);
            AppUtils.refreshWidget(context, appWidgetId);
            new Dialog(context);
            updateRefreshState(context, appWidgetId);
            // Applied after updateRefreshState, so a refresh started above ends with the animated
            // icon visible.
            if (needsRefresh) {
                views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }
            bindPendingIntents(context, views, appWidgetId, address);
        }
        // Sends whichever views were built, empty or filled, to this widget id.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public int getRowCount() {
        // Reports four rows to the base provider through this override.
        return 4;
    }
}
