/*
 * Supplies the rows of a collection app widget that shows five consecutive forecast hours for the
 * address bound to one widget, paging the same way as DailyWidgetFactory. loadItems resolves the
 * address, fetches its weather data, converts the forecast's hour offset to milliseconds and
 * copies the current page of hours into items. getViewAt formats each row with the time format and
 * temperature unit read from preferences. A matching id in WidgetHelper.hourlyPendingIds advances
 * pageIndex on the next onDataSetChanged, while an address change or a page past the end resets
 * it.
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
import com.valbevia.weather.forecast.formatting.DateFormatter;
import com.valbevia.weather.forecast.formatting.WeatherUtils;
import com.valbevia.weather.forecast.models.Location.Address;
import com.valbevia.weather.forecast.models.weather.DataHour;
import com.valbevia.weather.forecast.models.weather.WeatherEntity;
import com.valbevia.weather.forecast.widgets.AddressStore;
import com.valbevia.weather.forecast.widgets.WidgetHelper;

import java.util.ArrayList;
import java.util.List;

public class HourlyWidgetFactory implements RemoteViewsService.RemoteViewsFactory {
	

	private volatile List<ForecastItem> items = new ArrayList<>();
	private volatile String addressId = "";
	private volatile String addressName = "";
	/**
	 * UTC offset of the forecast location in milliseconds, used to print each hour's local time;
	 * keeps its last successfully parsed value.
	 */
	private volatile int utcOffsetMillis = 0;
	private volatile String temperatureUnit = "C";
	/**
	 * Either "12h" or "24h"; getViewAt picks the time pattern from it.
	 */
	private volatile String timeFormat = "12h";
	private Context context;
	private volatile int appWidgetId;
	private RemoteViews remoteViews;
	private int pageIndex = 0; // index of the five-item page currently shown
	private AddressStore locationResolver;

	public HourlyWidgetFactory(Context context, Intent intent) {
		this.context = context;
		appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		addressId = WidgetHelper.getWidgetAddressId(this.context, appWidgetId);
		// A stored "true" selects 12-hour display and any other value selects 24-hour; the unit
		// follows the same rule.
		this.timeFormat = Boolean.parseBoolean(PreferenceHelper
				.getStringKey("KEY_FORMAT_TIME_12H", context)) ? "12h" : "24h";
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
		return 5;
	}

	@Override
	public RemoteViews getViewAt(int i) {
		remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_hourly_item);

		if (WidgetHelper.isSamsungS8(context)) {
			remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_hourly_item_s8);
		}

		if (i <= items.size() - 1) {
			ForecastItem item = items.get(i);

			if (item != null) {
				remoteViews.setImageViewResource(R.id.iv_summary_item_widget_hourly, WeatherUtils.getWeatherIconResource(item.icon));

				// Each hour has one temperature, stored in maxTemperature, so only the max view is
				// set; for Celsius it is converted from Fahrenheit, then rounded.
				if (temperatureUnit.equals("C")) {
					remoteViews.setTextViewText(R.id.tv_temp_max_item_widget_hourly, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(item.maxTemperature))));
				} else {
					remoteViews.setTextViewText(R.id.tv_temp_max_item_widget_hourly, String.valueOf(Math.round(item.maxTemperature)));
				}

				// 12-hour rows use "hh:mm a", e.g. 03:00 PM; 24-hour rows use "HH:mm", e.g. 15:00.
				if (timeFormat.equals("12h")) {
					remoteViews.setTextViewText(R.id.tv_day_item_widget_hourly, DateFormatter.formatTime(item.time, utcOffsetMillis, "hh:mm a"));
				} else {
					remoteViews.setTextViewText(R.id.tv_day_item_widget_hourly, DateFormatter.formatTime(item.time, utcOffsetMillis, "HH:mm"));
				}

			} else {
				// Placeholder rows blank the icon and show dashes for the time and temperature.
				remoteViews.setTextViewText(R.id.tv_day_item_widget_hourly, "--");
				remoteViews.setImageViewBitmap(R.id.iv_summary_item_widget_hourly, null);
				remoteViews.setTextViewText(R.id.tv_temp_max_item_widget_hourly, "--");
			}
		}

		final Intent intent = new Intent();
		intent.putExtra("ADDRESS_NAME", addressName);
		intent.putExtra("ADDRESS_ID", addressId);
		remoteViews.setOnClickFillInIntent(R.id.ll_item_widget_hourly, intent);
		return remoteViews;
	}

	@Override
	public RemoteViews getLoadingView() {
		return remoteViews;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	private ForecastItem toItem(DataHour dataHour) {
		final ForecastItem hourForecast = new ForecastItem();
		hourForecast.icon = dataHour.getIcon();
		hourForecast.time = dataHour.getTime() * 1000l;
		// An hour has a single reading, so min and max hold the same value.
		hourForecast.minTemperature = dataHour.getTemperature();
		hourForecast.maxTemperature = dataHour.getTemperature();
		return hourForecast;
	}

	private void loadItems() {

		final int addressIndex = WidgetHelper.getAddressIndex(context, appWidgetId);
		Address address = locationResolver.getAddress(context, addressIndex, appWidgetId);

		items.clear();
		List<ForecastItem> hourlyForecasts = new ArrayList<>();

		if (address != null) {
			String addressId = ApplicationModules.getAddressId(address);

			if (!this.addressId.equals(addressId)) {
				pageIndex = 0;
			}

			this.addressId = addressId;

			final WeatherEntity weatherEntity = ApplicationModules.getInstants()
					.getWeatherData(context, ApplicationModules.getAddressId(address));

			if (weatherEntity != null) {
				try {
					// The offset string is in hours and becomes milliseconds: "5.5" gives 5.5 ×
					// 3,600,000 = 19,800,000; a non-numeric string keeps the previous value.
					this.utcOffsetMillis = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60f * 60f * 1000f);
				} catch (NumberFormatException ex) {
					// keep the previous offset
				}
				this.addressName = address.getFormatted_address();
				// Wraps to page 0 once the page start reaches the end of the hour list; e.g. with
				// 48 hours, page 10 starts at 50 and resets.
				if ((pageIndex - 1) * 5 >= weatherEntity.getHourly().getData().size()
						|| pageIndex * 5 >= weatherEntity.getHourly().getData().size()) {
					pageIndex = 0;
				}

				// As in the daily list, the inclusive loop reads up to six hours, indices 0 to 5
				// on page 0, of which getCount shows five.
				int limit = (pageIndex + 1) * 5;

				int itemIndex = pageIndex * 5;

				// On the last page the start is pulled back so the five rows end at the last hour,
				// but not before the first.
				if (limit >= weatherEntity.getHourly().getData().size()) {
					// E.g. with 48 hours, page 9 has limit 50, so the start moves from 45 to 43
					// and indices 43 to 47 are loaded.
					itemIndex = Math.max(0, itemIndex - (limit - weatherEntity.getHourly().getData().size()));
				}
				for (int i = itemIndex; i <= limit; i++) {
					// Stops at the last element.
					if (i < weatherEntity.getHourly().getData().size()) {
						hourlyForecasts.add(toItem(weatherEntity.getHourly().getData().get(i)));
					}
				}

			} else {
				fillPlaceholders();
			}
		} else {
			fillPlaceholders();
		}

		items.addAll(hourlyForecasts);
	}


	/**
	 * Resets paging and appends six null rows, shown as dashes; used when there is no address or
	 * no weather data.
	 */
	public void fillPlaceholders() {
		pageIndex = 0;
		for (int i = 0; i <= 5; i++) {
			items.add(null);
		}
	}

	@Override
	public void onDataSetChanged() {

		// Both display settings are re-read before reloading, so changed preferences show on the
		// next refresh.
		timeFormat = Boolean.parseBoolean(PreferenceHelper
				.getStringKey("KEY_FORMAT_TIME_12H", context)) ? "12h" : "24h";

		temperatureUnit = Boolean.parseBoolean(PreferenceHelper
				.getStringKey("KEY_TEMPERATURE", context)) ? "F" : "C";


		// Consumes this widget's pending next-page request, so one request advances one page.
		if (WidgetHelper.hourlyPendingIds.contains(String.valueOf(appWidgetId))) {
			WidgetHelper.hourlyPendingIds.remove(String.valueOf(appWidgetId));
			pageIndex++;
		}
		
		loadItems();
	}
}
