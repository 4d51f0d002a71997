/*
 * Supplies the rows of a collection app widget that shows a five-row page of the daily forecast
 * for the address bound to one widget. The constructor reads the widget id from the intent, along
 * with the stored address id and unit setting. onCreate and onDataSetChanged both call loadItems,
 * which resolves the address, fetches its weather data, copies the current page of days into items
 * and records the time zone and address name. getViewAt then reads items, timeZoneName and
 * temperatureUnit to fill each row and attaches a fill-in intent naming the address. A pending id
 * in WidgetHelper.dailyPendingIds advances pageIndex on the next refresh, and an address change or
 * a page past the end resets it to zero.
 */
package com.valbevia.weather.forecast.widgets.hourly;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.valbevia.weather.forecast.R;
import com.valbevia.weather.forecast.database.ApplicationModules;
import com.valbevia.weather.forecast.database.PreferenceHelper;
import com.valbevia.weather.forecast.formatting.WeatherUtils;
import com.valbevia.weather.forecast.models.Location.Address;
import com.valbevia.weather.forecast.models.weather.DataDay;
import com.valbevia.weather.forecast.models.weather.WeatherEntity;
import com.valbevia.weather.forecast.widgets.AddressStore;
import com.valbevia.weather.forecast.widgets.WidgetHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class DailyWidgetFactory implements RemoteViewsService.RemoteViewsFactory {

    /**
     * Forecast rows for the current page, cleared and refilled by each loadItems; may hold nulls,
     * which getViewAt draws as dashes.
     */
    private volatile List<ForecastItem> items = new ArrayList<>();
    private volatile String addressId = "";
    private volatile String addressName = "";
    /**
     * Used to print weekday names; starts as the device zone's display name and is replaced by the
     * forecast's time zone once weather data loads.
     */
    private volatile String timeZoneName = TimeZone.getDefault().getDisplayName();
    /**
     * Either "C" or "F"; getViewAt converts to Celsius only when this is "C".
     */
    private volatile String temperatureUnit = "C";
    private Context context;
    private volatile int appWidgetId;
    private int pageIndex = 0; // index of the five-item page currently shown
    private RemoteViews remoteViews;
    private AddressStore locationResolver;

    /**
     * Falls back to INVALID_APPWIDGET_ID when the intent has no widget id, and seeds addressId
     * from storage so loadItems can detect a changed address.
     */
    public DailyWidgetFactory(Context context, Intent intent) {
        this.context = context;
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        addressId = WidgetHelper.getWidgetAddressId(this.context, appWidgetId);
        // A stored string "true", in any case, selects Fahrenheit; any other value, including a
        // missing one, selects Celsius.
        temperatureUnit = Boolean.parseBoolean(PreferenceHelper
                .getStringKey("KEY_TEMPERATURE", context)) ? "F" : "C";
        locationResolver = new AddressStore();
    }

    @Override
    public void onCreate() {
        loadItems();
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public int getCount() {
        // Always five rows, whatever items holds; positions past the end of items keep the
        // layout's own text.
        return 5;
    }

    @Override
    public RemoteViews getViewAt(int i) {
        // Builds a fresh view for each row and keeps it in remoteViews, which getLoadingView also
        // returns.
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_daily_item);

        // On devices matched by WidgetHelper.isSamsungS8 the _s8 layout is used instead, and the
        // same view ids are filled.
        if (WidgetHelper.isSamsungS8(context)) {
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_daily_item_s8);
        }

        // Rows beyond the loaded items are left unfilled; e.g. with only three days, rows 3 and 4
        // keep the layout defaults.
        if (i <= items.size() - 1) {
            ForecastItem item = items.get(i);

            if (item != null) {
                final String date = WeatherUtils.formatDayOfWeek(item.time, timeZoneName, "EEE");
                remoteViews.setTextViewText(R.id.tv_day_item_widget_hourly, date);
                remoteViews.setImageViewResource(R.id.iv_summary_item_widget_hourly, WeatherUtils.getWeatherIconResource(item.icon));
                // Temperatures are taken as Fahrenheit and converted only for Celsius, then
                // rounded to whole degrees.
                if (temperatureUnit.equals("C")) {
                    remoteViews.setTextViewText(R.id.tv_temp_max_item_widget_hourly, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(item.maxTemperature))));
                    remoteViews.setTextViewText(R.id.tv_temp_min_item_widget_hourly, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(item.minTemperature))));
                } else {
                    remoteViews.setTextViewText(R.id.tv_temp_max_item_widget_hourly, String.valueOf(Math.round(item.maxTemperature)));
                    remoteViews.setTextViewText(R.id.tv_temp_min_item_widget_hourly, String.valueOf(Math.round(item.minTemperature)));
                }

            } else {
                // Null entries come from fillPlaceholders, when there is no address or no weather
                // data.
                remoteViews.setTextViewText(R.id.tv_day_item_widget_hourly, "--");
                remoteViews.setImageViewBitmap(R.id.iv_summary_item_widget_hourly, null);
                remoteViews.setTextViewText(R.id.tv_temp_max_item_widget_hourly, "--");
                remoteViews.setTextViewText(R.id.tv_temp_min_item_widget_hourly, "--");
            }
        }

        // The extras are merged into the collection's click template, so a tap on any row carries
        // this widget's address name and id.
        final Intent extendedIntent = new Intent();
        extendedIntent.putExtra("ADDRESS_NAME", addressName);
        extendedIntent.putExtra("ADDRESS_ID", addressId);
        remoteViews.setOnClickFillInIntent(R.id.ll_item_widget_hourly, extendedIntent);
        return remoteViews;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returns the last row built, which is null before the first getViewAt, so the host falls
        // back to its default loading view.
        return remoteViews;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, which hasStableIds declares stable.
        return i;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    private ForecastItem toItem(DataDay dataDay) {
        final ForecastItem item = new ForecastItem();
        item.icon = dataDay.getIcon();
        // Multiplying by 1000 makes item.time a millisecond value for formatDayOfWeek.
        item.time = dataDay.getTime() * 1000l;
        item.minTemperature = dataDay.getTemperatureMin();
        item.maxTemperature = dataDay.getTemperatureMax();
        return item;
    }

    /**
     * Rebuilds items for the current page: resolves the widget's address, resets pageIndex when
     * the address id changed, and copies consecutive days from the weather data, or adds six nulls
     * when the address or the data is missing.
     */
    private void loadItems() {
        final int addressIndex = WidgetHelper.getAddressIndex(context, appWidgetId);
        Address address = locationResolver.getAddress(context, addressIndex, appWidgetId);
        // Cleared before any lookup, so a failed load leaves only placeholders rather than earlier
        // rows.
        items.clear();
        List<ForecastItem> dailyForecasts = new ArrayList<>();

        if (address != null) {
            String addressId = ApplicationModules.getAddressId(address);

            if (!this.addressId.equals(addressId)) {
                pageIndex = 0;
            }
            this.addressId = addressId;

            final WeatherEntity weatherEntity = ApplicationModules.getInstants()
                    .getWeatherData(context, ApplicationModules.getAddressId(address));

            if (weatherEntity != null) {
                this.timeZoneName = weatherEntity.getTimezone();
                this.addressName = address.getFormatted_address();
                // Wraps to the first page once the page start reaches the end of the day list;
                // e.g. with 8 days, page 2 starts at 10, so pageIndex returns to 0.
                if ((pageIndex - 1) * 5 >= weatherEntity.getDaily().getData().size()
                        || pageIndex * 5 >= weatherEntity.getDaily().getData().size()) {
                    pageIndex = 0;
                }

                // limit is the start of the next page, and the loop below includes it, so page 0
                // of a long list loads indices 0 to 5, of which getCount shows five.
                int limit = (pageIndex + 1) * 5;

                int itemIndex = pageIndex * 5;

                // On the last page the start is pulled back so the five rows end at the last day,
                // but not before the first; e.g. 8 days, page 1: limit 10, start 5 - (10 - 8) = 3.
                if (limit >= weatherEntity.getDaily().getData().size()) {
                    itemIndex = Math.max(0, itemIndex - (limit - weatherEntity.getDaily().getData().size()));
                }
                for (int i = itemIndex; i <= limit; i++) {
                    // Stops at the last element; with 8 days, page 1 loads indices 3 to 7.
                    if (i < weatherEntity.getDaily().getData().size()) {
                        dailyForecasts.add(toItem(weatherEntity.getDaily().getData().get(i)));
                    }
                }

            } else {
                fillPlaceholders();
            }
        } else {
            fillPlaceholders();
        }

        items.addAll(dailyForecasts);
    }

    /**
     * Resets paging and appends six null rows; items has already been cleared by loadItems.
     */
    public void fillPlaceholders() {
        pageIndex = 0;
        for (int i = 0; i <= 5; i++) {
            items.add(null);
        }
    }

    @Override
    public void onDataSetChanged() {

        // Re-read on every refresh so a changed unit setting shows without recreating the factory.
        temperatureUnit = Boolean.parseBoolean(PreferenceHelper
                .getStringKey("KEY_TEMPERATURE", context)) ? "F" : "C";


        // A pending id for this widget advances one page; removing it keeps a later refresh from
        // advancing again.
        if (WidgetHelper.dailyPendingIds.contains(String.valueOf(appWidgetId))) {
            WidgetHelper.dailyPendingIds.remove(String.valueOf(appWidgetId));
            pageIndex++;
        }

        loadItems();
    }

}
