/*
 * Handles the daily-notification alarm. Once per hour slot, within that hour's first five minutes,
 * it picks an address and shows a notification from the stored weather for it. When that data is
 * older than 15 minutes it also fetches fresh data. The result arrives in onSuccess, which shows
 * the notification again and saves the data under the address id. The fields address, weather and
 * locationName carry state from fetchWeather into showWeatherNotification and into that callback.
 */
package com.valbevia.weather.forecast.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valbevia.weather.forecast.MainActivity;
import com.valbevia.weather.forecast.R;
import com.valbevia.weather.forecast.formatting.LocaleHelper;
import com.valbevia.weather.forecast.formatting.WeatherUtils;
import com.valbevia.weather.forecast.database.ApplicationModules;
import com.valbevia.weather.forecast.database.Preference;
import com.valbevia.weather.forecast.database.PreferenceHelper;
import com.valbevia.weather.forecast.models.Location.Address;
import com.valbevia.weather.forecast.models.weather.Currently;
import com.valbevia.weather.forecast.models.weather.WeatherEntity;
import com.valbevia.weather.forecast.network.RequestType;
import com.valbevia.weather.forecast.network.ResultListener;
import com.valbevia.weather.forecast.network.WeatherFetcher;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.lang.reflect.Type;

/**
 * IntentService that shows the daily weather notification.
 */

public class AlarmService extends IntentService
        implements Response.ErrorListener, ResultListener {

    /**
     * Replaced in fetchWeather and read again in onSuccess to label and store the fetched weather.
     */
    private Address address = new Address();
    private WeatherEntity weather;
    /**
     * Channel id and importance are used when the notification channel is created on API 26 and
     * later.
     */
    private static String NOTIFICATION_CHANNEL_ID = "weather_daily_notification";
    private static int NOTIFICATION_IMPORTANCE = NotificationManager.IMPORTANCE_HIGH;
    private String locationName;
    private String dailyNotificationKey;

    public AlarmService() {
        super("AlarmService");
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so that strings such as summaries and the channel name come out
        // in the locale LocaleHelper applies.
        super.attachBaseContext(LocaleHelper.applyLocale(newBase));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent!=null && intent.getExtras()!=null ) {
            if (intent.getExtras().containsKey("HOUR_OF_DAY")) {
                int hour = intent.getExtras().getInt("HOUR_OF_DAY");
                // The current hour and minute come from formatting the current time; at 07:03 they
                // are 7 and 3.
                int currentHour = Integer.parseInt(UtilsLib.getDateTime(System.currentTimeMillis(), "HH"));
                int currentMinutes = Integer.parseInt(UtilsLib.getDateTime(System.currentTimeMillis(), "mm"));

                DebugLog.loge("hour: " + hour);
                DebugLog.loge("currentHour: " + currentHour);
                DebugLog.loge("currentMinutes: " + currentMinutes);

                // The key is today's date plus the alarm hour, so each hour slot can act only once
                // per day.
                dailyNotificationKey = UtilsLib.getDateTime(System.currentTimeMillis(), "dd/MM/yyyy") + " " + hour;

                // Acts only within the first five minutes of the alarm's own hour, and only if
                // this key is not yet stored. For hour 7, a call at 07:03 fetches, a repeat at
                // 07:04 finds the key and stops, and a call at 07:06 is too late. The key is
                // stored before fetching, so a fetch that fails is not retried in that slot.
                if (hour == currentHour && currentMinutes <= 5 && !SharedPreference.getString(this, "com.valbevia.weather.forecast.DAILY_NOTIFICATION_FLAG", "").equals(dailyNotificationKey)) {
                    SharedPreference.setString(this, "com.valbevia.weather.forecast.DAILY_NOTIFICATION_FLAG", dailyNotificationKey);
                    fetchWeather();
                }
            }
        }
    }

    private void showWeatherNotification() {
        Intent resultIntent = new Intent(this, MainActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Without weather nothing is posted.
        String contentText = null;
        if (weather != null ) {
            Currently currently = weather.getCurrently();

            // format temp text
            long temp = Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()));
            contentText = temp + "°C (" + WeatherUtils.getLocalizedSummary(currently.getSummary(), this) + ")";
            // A stored "true" switches to Fahrenheit, using the raw temperature without
            // conversion.
            if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_TEMPERATURE",this))) {
                temp = Math.round(currently.getTemperature());
                contentText = temp + "°F (" + WeatherUtils.getLocalizedSummary(currently.getSummary(), this) + ")";
            }
            int id_icon = WeatherUtils.getWeatherIconResource(currently.getSummary(), currently.getIcon(), true);

            final NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                    .setContentIntent(PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT))
                    .setContentTitle(locationName).setContentText(contentText).setDefaults(Notification.DEFAULT_ALL).setSmallIcon(id_icon);

            // notification channel for API 26+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = getString(R.string.txt_notification);
                NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, NOTIFICATION_IMPORTANCE);
                mBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
                notificationManager.createNotificationChannel(mChannel);
            }

            Notification notification = mBuilder.build();
            // Replaces all flags with auto-cancel, so tapping removes the notification.
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            // With the fixed id 1100, each daily notification replaces the previous one;
            // fetchWeather cancels this same id.
            notificationManager.notify(1100, notification);
        }
    }

    /**
     * Fetch weather
     */
    private void fetchWeather() {
        // In current-location mode the stored address object is read; otherwise the first saved
        // address is used.
        boolean isCurrentLocationEnabled = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);

        // get location address
        Type addressType = new TypeToken<Address>() {}.getType();
        address = null;

        if (isCurrentLocationEnabled) {
            address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", addressType, this);
        } else if (Preference.getAddressList(this) != null && Preference.getAddressList(this).size() != 0) {
            address = Preference.getAddressList(this).get(0);
        }

        if(address == null) {
            // With no address, any earlier daily notification is removed.
            NotificationManagerCompat.from(this).cancel(1100);
        }

        if(address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null) {
            locationName = address.getFormatted_address();
            double lat = address.getGeometry().getLocation().getLat(), lon = address.getGeometry().getLocation().getLng();
            String addressId = ApplicationModules.getAddressId(address);
            weather = ApplicationModules.getInstants().getWeatherData(this, addressId);
            // First shown from stored data, which may be old. A fetch below can then show it again
            // with newer data.
            showWeatherNotification();

            // get weather data
            if(weather!=null && System.currentTimeMillis() - weather.getUpdatedTime() < 15 * 60 * 1000 ) {
                DebugLog.loge("\nUse data in DB - Data updated: " + UtilsLib.getDateTime(weather.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
            }
            else if(WeatherUtils.isNetworkAvailable(this)) {
                new WeatherFetcher(RequestType.NOTIFI_WEATHER, this).getWeatherData(lat, lon, 0);
            }
        }
    }

    @Override
    public void onSuccess(RequestType requestType, String result, String url) {
        switch (requestType) {
            case NOTIFI_WEATHER:
                // If parsing yields null, nothing is posted and nothing is saved.
                weather = WeatherUtils.parseWeather(result);
                showWeatherNotification();
                if(weather!=null){
                    // The fresh-data check in fetchWeather compares against the update time set
                    // here.
                    weather.setUpdatedTime(System.currentTimeMillis());
                    if (address != null) {
                        weather.setAddressFormatted(address.getFormatted_address());
                        ApplicationModules.getInstants().saveWeatherData(this, ApplicationModules.getAddressId(address), weather);
                    }
                }
                break;
        }
    }

    @Override
    public void onError(RequestType requestType, int code, String message) {
    }

    @Override
    public void onErrorResponse(VolleyError error) {
    }
}
