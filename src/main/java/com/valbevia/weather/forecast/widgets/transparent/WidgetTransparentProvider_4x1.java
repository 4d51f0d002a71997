/*
 * Renders a one-row transparent weather widget. Each update finds the saved place assigned to a
 * widget id and reads its cached weather through the shared pager. It then writes the place, date,
 * clock, condition and the current, high and low temperatures into a RemoteViews. If there is no
 * cached weather, every field shows dashes and a refresh may start at once; if there is no
 * address, the empty layout replaces everything. Layout flags, background opacity, the refresh
 * service, intent binding and formatting helpers all come from the base provider, so this class
 * only decides what goes into the views.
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
import com.valbevia.weather.forecast.widgets.AddressStore;
import com.valbevia.weather.forecast.widgets.WidgetHelper;
import com.valbevia.weather.forecast.widgets.WidgetSettings;
import com.valbevia.weather.forecast.widgets.base.BaseWidgetProvider;
import com.utility.UtilsLib;

import java.util.TimeZone;

public class WidgetTransparentProvider_4x1 extends BaseWidgetProvider {

    @Override
    public Class getPageClass() {
        return WidgetTransparentProvider_4x1.class;
    }

    /**
     * Checks the three base-class flags in a fixed order and returns on the first match, so
     * details wins over setting and setting wins over header. For example, with both
     * canShowDetails and canShowHeader true, the note8 layout is used. With none true, the plain
     * 4x1 layout is returned.
     */
    @Override
    public int getLayoutResource(Context context) {
        if (canShowDetails(context)) {
            return R.layout.view_widget_transparent_4x1_note8;
        }

        if (canShowSetting(context)) {
            return R.layout.view_widget_transparent_4x1_s8;
        }

        if (canShowHeader(context)) {
            return R.layout.view_widget_transparent_4x1_hl;
        }

        return R.layout.view_widget_transparent_4x1;
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // The pager is created on the first update and reused by later updates of this provider
        // instance.
        if (pager == null) {
            pager = new AddressStore();
        }
        // The index stored for this widget id selects which saved place the widget shows.
        int addressIndex = WidgetHelper.getAddressIndex(context, appWidgetId);
        Address address = pager.getAddress(context, addressIndex, appWidgetId);
        boolean refreshStarted = false;
        // The layout is chosen again on every update, so a change to the base-class flags takes
        // effect the next time the widget is drawn.
        RemoteViews rv = new RemoteViews(context.getPackageName(), getLayoutResource(context));
        // This first date uses the device time zone; it is overwritten below once weather supplies
        // its own zone.
        rv.setTextViewText(R.id.tv_widget_date, formatDate(context, (TimeZone.getDefault().getID())));
        applyTransparentBackground(context, rv, appWidgetId, WidgetSettings.getTransparentWidgetOpacity(context));

        // Without an address, the whole view is replaced by the empty layout, which discards the
        // date and background already set above.
        if (address == null) {
            rv = buildTransparentEmptyView(context, appWidgetId);
        } else {
            String addressId = ApplicationModules.getAddressId(address);
            WeatherEntity weather = pager.getWeatherEntity(context, address);
            rv.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
            if (weather != null) {
                // The offset comes from the address and its weather and drives the clock below, so
                // the widget shows the place's local time rather than the device's.
                int gmtOffset = getUtcOffset(address, weather);
                rv.setTextViewText(R.id.tv_widget_date, formatDate(context, weather.getTimezone()));
                rv.setTextViewText(R.id.tv_summary, WeatherUtils.getLocalizedSummary(weather.getCurrently().getSummary(), context));
                rv.setImageViewResource(R.id.iv_summary, getWeatherIconResource(weather.getCurrently().getSummary(), weather.getCurrently().getIcon()));

                // Each value is rounded to a whole number before conversion and again after, so
                // 71.6 becomes 72 before fahrenheitToCelsius sees it. High and low come from the
                // first daily entry, so the daily list must hold at least one entry.
                if (temperatureUnit.equals("C")) {
                    rv.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weather.getCurrently().getTemperature())))));
                    rv.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weather.getDaily().getData().get(0).getTemperatureMax())))));
                    rv.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weather.getDaily().getData().get(0).getTemperatureMin())))));
                } else {
                    // Any unit other than "C" shows the stored value rounded, so 71.6 is shown as
                    // 72.
                    rv.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weather.getCurrently().getTemperature()))));
                    rv.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weather.getDaily().getData().get(0).getTemperatureMax()))));
                    rv.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weather.getDaily().getData().get(0).getTemperatureMin()))));
                }
                // The 12-hour form puts the AM/PM marker in its own view; the 24-hour form writes
                // an empty marker so that view shows nothing.
                if (timeFormat.equals("12h")) {
                    rv.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatCurrentTime(gmtOffset, "hh:mm"));
                    rv.setTextViewText(R.id.tv_time_type, DateFormatter.formatCurrentTime(gmtOffset, "a"));
                } else {
                    rv.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatCurrentTime(gmtOffset, "HH:mm"));
                    rv.setTextViewText(R.id.tv_time_type, "");
                }

                // Refresh in the background when the cached data is older than 30 minutes
                if (WidgetHelper.needsRefresh(addressId)) {
                    if (UtilsLib.isNetworkConnect(context)) {
                        // The age is measured in milliseconds: 30 * 60 * 1000 = 1,800,000, so data
                        // updated 29 minutes ago is left alone. This path never sets
                        // refreshStarted, so the refresh icon is not swapped for the animation.
                        if (System.currentTimeMillis() - weather.getUpdatedTime() >= 30 * 60 * 1000) {
                            startRefreshService(context, address);
                        }
                    }
                }
            } else {

                // With no cached weather, a refresh starts as soon as the helper allows it and the
                // network is up, with no age check. refreshStarted records this so the animated
                // icon can be shown below.
                if (WidgetHelper.needsRefresh(addressId)) {
                    if (UtilsLib.isNetworkConnect(context)) {
                        refreshStarted = true;
                        startRefreshService(context, address);
                    }
                }

                // The placeholders use the device time zone and the device clock, because there is
                // no weather offset to apply.
                rv.setTextViewText(R.id.tv_widget_date, formatDate(context, TimeZone.getDefault().getID()));
                rv.setTextViewText(R.id.tv_summary, "--");
                rv.setTextViewText(R.id.tv_temp, "--");
                rv.setTextViewText(R.id.tv_temp_max, "--");
                rv.setTextViewText(R.id.tv_temp_min, "--");

                rv.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);

                if (timeFormat.equals("12h")) {
                    rv.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                    rv.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
                } else {
                    rv.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                    rv.setTextViewText(R.id.tv_time_type, "");
                }
            }
            // The visibility swap below runs after updateRefreshState and only changes this rv; it
            // shows the animated icon in place of the static one when this call started a refresh.
            updateRefreshState(context, appWidgetId);
            if (refreshStarted) {
                rv.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                rv.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }

            // Pending intents are bound to the finished rv for this widget and its address.
            bindPendingIntents(context, rv, appWidgetId, address);
        }
        // Whichever view was built, populated or empty, is pushed for this widget id.
        appWidgetManager.updateAppWidget(appWidgetId, rv);
    }

    /**
     * Reports one row for this size to the base provider.
     */
    @Override
    public int getRowCount() {
        return 1;
    }
}
