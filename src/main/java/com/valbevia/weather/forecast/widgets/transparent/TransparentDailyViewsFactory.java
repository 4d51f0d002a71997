/*
 * Supplies the rows of a transparent widget's daily forecast list, one day per row with weekday,
 * weather icon and high and low temperature. The constructor captures the widget id, its address
 * id and the temperature unit. onCreate and onDataSetChanged both call loadItems, which rebuilds
 * dailyItems from the cached weather of the widget's address, and getViewAt then renders rows from
 * that list. A page of five days is chosen by pageIndex, which advances only when the widget id
 * has been placed in WidgetHelper.dailyPendingIds and wraps back to zero once it runs past the
 * data.
 */
package com.valbevia.weather.forecast.widgets.transparent;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.valbevia.weather.forecast.R;
import com.valbevia.weather.forecast.database.ApplicationModules;
import com.valbevia.weather.forecast.formatting.WeatherUtils;
import com.valbevia.weather.forecast.models.Location.Address;
import com.valbevia.weather.forecast.models.weather.DataDay;
import com.valbevia.weather.forecast.models.weather.WeatherEntity;
import com.valbevia.weather.forecast.widgets.AddressStore;
import com.valbevia.weather.forecast.widgets.WidgetHelper;
import com.valbevia.weather.forecast.widgets.hourly.ForecastItem;
import com.utility.DebugLog;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * One instance serves one widget id, and its fields persist across data-set changes, so the
 * current page survives reloads.
 */
public class TransparentDailyViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    /**
     * Holds the last row built by getViewAt and is also handed out as the loading view; it stays
     * null until the first row is built.
     */
    private RemoteViews itemViews;

    private AddressStore addressStore;
    private Context context;

    private volatile int             appWidgetId;
    /**
     * Rows for the current page in display order; a null entry is drawn as dashes.
     */
    private volatile List<ForecastItem> dailyItems           = new ArrayList<>();
    private volatile String          addressId           = "";
    private volatile String          addressName         = "";
    /**
     * Used to name each row's weekday; it starts as the device zone and is replaced by the
     * forecast's zone once weather data loads.
     */
    private volatile String          timeZoneId          = TimeZone.getDefault().getID();
    /**
     * Holds "C" or "F" and is re-read on every onDataSetChanged, so a unit change in settings
     * shows on the next reload.
     */
    private volatile String          temperatureUnit     = "C";
    /**
     * Zero-based page of five days; only onDataSetChanged moves it forward, and loadItems sets it
     * back to 0.
     */
    private int pageIndex = 0;

    public TransparentDailyViewsFactory(Context context, Intent intent) {
        this.context = context;
        this.appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID );
        this.addressId = WidgetHelper.getWidgetAddressId(this.context, this.appWidgetId);
        this.temperatureUnit = WeatherUtils.isFahrenheit(context) ? "F" : "C";
        this.addressStore = new AddressStore();
    }

    @Override
    public void onCreate() {
        DebugLog.loge("mAppWidgetId: " + this.appWidgetId);
        loadItems();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // A fresh view is built on every call; a position at or past the list size gets the layout
        // as inflated, with only the click intent set.
        itemViews = new RemoteViews(context.getPackageName(), R.layout.widget_transparent_daily_item);
        if (position <= dailyItems.size() - 1) {
            ForecastItem dailyItem = dailyItems.get(position);
            if (dailyItem != null) {
                itemViews.setTextViewText(R.id.tv_day_item_widget_hourly, WeatherUtils.formatDayOfWeek(dailyItem.time, timeZoneId, "EEE"));
                itemViews.setImageViewResource(R.id.iv_summary_item_widget_hourly, WeatherUtils.getWeatherIconResource(dailyItem.icon));
                // Stored temperatures are converted only in the Celsius branch, so forecast values
                // are treated as Fahrenheit; both branches round to a whole number.
                if (temperatureUnit.equals("C")) {
                    itemViews.setTextViewText(R.id.tv_temp_max_item_widget_hourly,
                            String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dailyItem.maxTemperature))));
                    itemViews.setTextViewText(R.id.tv_temp_min_item_widget_hourly,
                            String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dailyItem.minTemperature))));
                } else {
                    itemViews.setTextViewText(R.id.tv_temp_max_item_widget_hourly,
                            String.valueOf(Math.round(dailyItem.maxTemperature)));
                    itemViews.setTextViewText(R.id.tv_temp_min_item_widget_hourly,
                            String.valueOf(Math.round(dailyItem.minTemperature)));
                }
            } else {
                itemViews.setTextViewText(R.id.tv_day_item_widget_hourly, "--");
                itemViews.setImageViewBitmap(R.id.iv_summary_item_widget_hourly, null);
                itemViews.setTextViewText(R.id.tv_temp_max_item_widget_hourly, "--");
                itemViews.setTextViewText(R.id.tv_temp_min_item_widget_hourly, "--");
            }
        }

        // Every row, placeholders included, carries the same address extras, so tapping any day
        // opens the widget's address.
        Intent fillInIntent = new Intent();
        fillInIntent.putExtra("ADDRESS_NAME", addressName);
        fillInIntent.putExtra("ADDRESS_ID", addressId);
        itemViews.setOnClickFillInIntent(R.id.ll_item_widget_hourly, fillInIntent);
        return itemViews;
    }

    private ForecastItem toDailyItem(DataDay dataDay) {
        ForecastItem item = new ForecastItem();
        item.icon = dataDay.getIcon();
        // Forecast times arrive in seconds and are stored in milliseconds, so 86400 becomes
        // 86400000; the long literal keeps the multiplication in long arithmetic.
        item.time = dataDay.getTime() * 1000L;
        item.minTemperature = dataDay.getTemperatureMin();
        item.maxTemperature = dataDay.getTemperatureMax();
        return item;
    }

    private void loadItems() {
        int addressIndex = WidgetHelper.getAddressIndex(context, appWidgetId);
        Address address = addressStore.getAddress(context, addressIndex, appWidgetId);

        WeatherEntity weatherData = ApplicationModules.getInstants().getWeatherData(context, ApplicationModules.getAddressId(address));
        dailyItems.clear();
        List<ForecastItem> items = new ArrayList<>();

        // Without an address or cached weather, the page goes back to 0 and the list is filled
        // with null placeholders for i from 0 to 5.
        if (weatherData == null || address == null ) {
            pageIndex = 0;
            for (int i = 0; i <= 5; i++)
                items.add(null);
        } else {
            timeZoneId = weatherData.getTimezone();
            addressName = address.getFormatted_address();
            // Read again on each load, so row clicks carry the address now shown.
            addressId = ApplicationModules.getAddressId(address);
            // In effect the page wraps to 0 when its start would fall at or past the last day:
            // with 8 days, page 2 starts at 10 and wraps, while page 1 (start 5) is kept.
            if ((pageIndex - 1) * 5 >= weatherData.getDaily().getData().size()
                    || pageIndex * 5 >= weatherData.getDaily().getData().size()) {
                pageIndex = 0;
            }
            int start = pageIndex * 5;
            int end = (pageIndex + 1) * 5;
            // The last page is moved back so its five rows end on the final day, but not before the
            // first; with 8 days page 1 covers 5..10, so start becomes 5 - (10 - 8) = 3.
            if (end >= weatherData.getDaily().getData().size()) {
                start = Math.max(0, start - (end - weatherData.getDaily().getData().size()));
            }
            // Bounds are inclusive up to the last daily entry, which the last page shows.
            for (int i = start; i <= end; i++) {
                if (i < weatherData.getDaily().getData().size())
                    items.add(toDailyItem(weatherData.getDaily().getData().get(i)));
            }
        }
        // The cleared list receives the whole page in one call, after it has been built in a local
        // list.
        dailyItems.addAll(items);
    }

    @Override
    public void onDataSetChanged() {
        // The unit is refreshed before loading so rebuilt rows follow the current setting.
        temperatureUnit = WeatherUtils.isFahrenheit(context) ? "F" : "C";
        // The widget id in dailyPendingIds acts as a one-shot request to turn the page; removing
        // it keeps later refreshes on the same page.
        if (WidgetHelper.dailyPendingIds.contains(String.valueOf(appWidgetId))) {
            WidgetHelper.dailyPendingIds.remove(String.valueOf(appWidgetId));
            pageIndex ++;
        }
        loadItems();
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public RemoteViews getLoadingView() {
        // Returns the last built row; while it is still null the host uses its default loading
        // view.
        return itemViews;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getCount() {
        // Always reports five rows, whatever dailyItems holds; a position with no entry gets the
        // bare row from getViewAt.
        return 5;
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, which is what hasStableIds promises for these fixed row
        // slots.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
