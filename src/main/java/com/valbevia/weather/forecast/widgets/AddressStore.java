package com.valbevia.weather.forecast.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

import com.valbevia.weather.forecast.database.ApplicationModules;
import com.valbevia.weather.forecast.models.Location.Address;
import com.valbevia.weather.forecast.models.weather.WeatherEntity;

import java.util.List;

/**
 * The addresses a widget pages through (the app's address list, in its order) and their cached
 * weather.
 */
public class AddressStore {

    public void moveNext(Context context, int appWidgetId, Class provider) {
        move(context, appWidgetId, provider, 1);
    }

    public void movePrevious(Context context, int appWidgetId, Class provider) {
        move(context, appWidgetId, provider, -1);
    }

    /** Steps the widget's index round the list, then has the provider redraw that widget. */
    private void move(Context context, int appWidgetId, Class provider, int step) {
        int count = ApplicationModules.getAddressList(context).size();
        // With no addresses the index stays as it is, but the widget is still redrawn.
        if (count > 0) {
            int index = WidgetHelper.getAddressIndex(context, appWidgetId) + step;
            // Java's % keeps the sign, so adding count wraps negatives: -1 with 3 addresses gives
            // 2.
            WidgetHelper.setAddressIndex(context, appWidgetId, (index % count + count) % count);
        }
        // This is an explicit broadcast to the provider, for this widget id only.
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, context, provider);
        update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId});
        context.sendBroadcast(update);
    }

    /** The address at the index (wrapped round the list), or null when there is none. */
    public Address getAddress(Context context, int index, int appWidgetId) {
        List<Address> addresses = ApplicationModules.getAddressList(context);
        if (addresses.isEmpty()) {
            return null;
        }
        // This wraps only upward, so the index must not be negative: 5 with 3 addresses gives 2.
        Address address = addresses.get(index % addresses.size());
        // Records which address this widget now shows.
        WidgetHelper.setWidgetAddressId(appWidgetId, ApplicationModules.getAddressId(address));
        return address;
    }

    public WeatherEntity getWeatherEntity(Context context, Address address) {
        return ApplicationModules.getInstants().getWeatherData(context, ApplicationModules.getAddressId(address));
    }
}
