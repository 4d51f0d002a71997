/*
 * Keeps one ongoing notification, id 1122, that shows the temperature, summary and weather icon
 * for the first saved address. Work queued through start runs refreshWeather on the job's worker
 * thread. refreshWeather draws cached data at once and, when that data is missing or older than 15
 * minutes, posts a WeatherFetcher request to the main-thread handler and waits until refreshing is
 * cleared. The volatile refreshing flag, weatherData and formattedAddress are shared between that
 * worker thread and the fetch callbacks. updateNotification reads all three, and refreshing
 * decides whether it shows the refresh button or the refresh animation.
 */
package com.valbevia.weather.forecast.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationManagerCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valbevia.weather.forecast.R;
import com.valbevia.weather.forecast.activities.SettingActivity;
import com.valbevia.weather.forecast.database.ApplicationModules;
import com.valbevia.weather.forecast.database.PreferenceHelper;
import com.valbevia.weather.forecast.formatting.LocaleHelper;
import com.valbevia.weather.forecast.formatting.WeatherUtils;
import com.valbevia.weather.forecast.models.Location.Address;
import com.valbevia.weather.forecast.models.weather.Currently;
import com.valbevia.weather.forecast.models.weather.WeatherEntity;
import com.valbevia.weather.forecast.network.RequestType;
import com.valbevia.weather.forecast.network.ResultListener;
import com.valbevia.weather.forecast.network.WeatherFetcher;
import com.valbevia.weather.forecast.receiver.ClockReceiver;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.List;

public class NotificationService extends JobIntentService implements Response.ErrorListener, ResultListener {

    /**
     * Channel id and importance are used only on Android O and later, where updateNotification
     * must attach the notification to a channel.
     */
    private static String channelId = "weather_ongoing_notification";
    private static int channelImportance = NotificationManager.IMPORTANCE_HIGH;

    private Address address = new Address();
    private WeatherEntity weatherData;
    private String formattedAddress;
    /**
     * Written by callbacks on the main thread and polled by the worker thread, so it must be
     * volatile for the worker to see the change.
     */
    private volatile boolean refreshing = false;

    /**
     * Created while the service object is built, which for a service happens on the main thread,
     * so posted work and the fetch run on the main looper.
     */
    private Handler handler = new Handler();

    public NotificationService() {
    }

    /**
     * enqueueWork needs the same job id, 121, every time this class is queued.
     */
    public static void start(Context context, Intent intent) {
        enqueueWork(context, NotificationService.class, 121, intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DebugLog.loge("");
    }

    @Override
    protected void onHandleWork(Intent intent) {
        refreshWeather();
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Strings this service resolves, such as the channel name and the summary text, come from
        // the context that LocaleHelper.applyLocale returns.
        super.attachBaseContext(LocaleHelper.applyLocale(base));
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugLog.loge("NotificationService onDestroy");
    }

    public void refreshWeather() {
        try {
            // Cleared first so that an empty or null address list is treated as having no address,
            // not as the address from an earlier run.
            address = null;
            List<Address> addressList = ApplicationModules.getAddressList(this);
            if (addressList != null && !addressList.isEmpty()) {
                address = addressList.get(0);
            }
            if (address == null) {
                // With no saved address the notification is removed rather than left showing old
                // data.
                NotificationManagerCompat.from(this).cancel(1122);
                return;
            }
            if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null) {

                formattedAddress = address.getFormatted_address();
                double latitude = address.getGeometry().getLocation().getLat();
                double longitude = address.getGeometry().getLocation().getLng();

                weatherData = ApplicationModules.getInstants().getWeatherData(this, ApplicationModules.getAddressId(address));

                // Set before the first draw so that it shows the refresh animation while data may
                // still change.
                refreshing = true;

                if (weatherData != null) {
                    updateNotification();
                    // 15 * 60 * 1000 is 900000 ms, so data saved 10 minutes ago (600000 ms) is
                    // reused with no network call, and the animation is switched off after 1500
                    // ms.
                    if (System.currentTimeMillis() - weatherData.getUpdatedTime() < 15 * 60 * 1000) {
                        DebugLog.loge("\nUse data in DB" +
                                " - Data updated: " + UtilsLib.getDateTime(weatherData.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));

                        handler.postDelayed(() -> {
                            refreshing = false;
                            updateNotification();
                        }, 1500);
                        return;
                    }
                } else {
                    updateNotification();
                }

                // The request runs on the main thread and reports to onSuccess or onError; the
                // worker thread then spins until one of them clears refreshing.
                handler.post(() -> new WeatherFetcher(RequestType.NOTIFI_TEMP_WEATHER, this).getWeatherData(latitude, longitude, -1L));

                while (refreshing) ;
            }


        } catch (Exception e) {
            e.printStackTrace();
            // On any failure the flag is cleared and the notification is redrawn from whatever
            // data is already held before the service stops.
            refreshing = false;
            updateNotification();
            stopSelf();
        }
    }


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void updateNotification() {
        // The notification setting is checked on every redraw, so turning it off removes the
        // notification on the next refresh.
        if (!WeatherUtils.isNotificationEnabled(this)) {
            NotificationManagerCompat.from(this).cancel(1122);
            return;
        }

        Notification.Builder builder = new Notification.Builder(this);
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.layout_custom_notification);
        String time = UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm");
        // "hh:mm a" gives a 12-hour clock such as 03:05 PM, and "HH:mm" gives 15:05.
        views.setTextViewText(R.id.tv_time_system, isTwelveHourFormat() ? UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a") : time);
        views.setTextViewText(R.id.tv_address_name, formattedAddress);

        if (weatherData != null) {
            Currently currently = weatherData.getCurrently();
            int iconId, temp;
            String tempResult;
            // The setting is stored as a string, and parseBoolean returns true only for "true" in
            // any case, so a missing value gives Celsius.
            boolean isFahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_TEMPERATURE", this));

            // The stored temperature is in Fahrenheit; only the Celsius branch converts it.
            if (isFahrenheit) {
                // F
                temp = (int) Math.round(currently.getTemperature());
                tempResult = temp + "°F" + " (" + WeatherUtils.getLocalizedSummary(currently.getSummary(), this) + ")";
                // Negative values are moved above the positive range to form a level for the small
                // icon, for example -5 becomes 145, covering -1 to -130 as 141 to 270.
                if (-130 <= temp && temp <= -1)
                    temp = 140 - temp;

            } else {
                // C
                temp = (int) Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()));
                // For example, 50.0 °F converts to 10 °C and gives the text "10°C (summary)".
                tempResult = temp + "°C" + " (" + WeatherUtils.getLocalizedSummary(currently.getSummary(), this) + ")";
                // Same level mapping for Celsius: -3 becomes 63, covering -1 to -60 as 61 to 120.
                if (-60 <= temp && temp <= -1)
                    temp = 60 - temp;

            }
            if (isFahrenheit) {
                // The second argument is the level, which picks the image inside a level-list
                // drawable, so the status-bar icon shows the number.
                builder.setSmallIcon(R.drawable.temp_image_f, temp);
            } else {
                builder.setSmallIcon(R.drawable.temp_image_c, temp);
            }
            iconId = WeatherUtils.getWeatherIconResource(currently.getSummary(), currently.getIcon(), false);
            views.setTextViewText(R.id.tv_temperature, tempResult);
            views.setImageViewResource(R.id.iv_large_weather, iconId);
        } else {
            // Without any data the notification still shows the time and address, with
            // placeholders for the rest.
            views.setTextViewText(R.id.tv_temperature, "--");
            views.setImageViewResource(R.id.iv_large_weather, R.drawable.ic_cloudy_min);
            builder.setSmallIcon(R.drawable.ic_cloudy_min);
        }


        // Tapping the notification body opens SettingActivity.
        Intent intent = new Intent(this, SettingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, PendingIntent.FLAG_UPDATE_CURRENT, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        // The refresh button sends the broadcast action REFRESH_ONGOING_NOTIFICATION to
        // ClockReceiver.
        Intent refreshIntent = new Intent(this, ClockReceiver.class);
        refreshIntent.setAction("REFRESH_ONGOING_NOTIFICATION");
        PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(this, PendingIntent.FLAG_UPDATE_CURRENT, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.iv_refresh_notification, refreshPendingIntent);


        builder.setAutoCancel(true);
        builder.setContent(views);
        builder.setOngoing(true);


        // Hide or Show animation refresh
        if (refreshing) {
            // While a fetch is pending, the button is swapped for its animation so it can't be
            // tapped again.
            views.setViewVisibility(R.id.iv_refresh_notification, View.INVISIBLE);
            views.setViewVisibility(R.id.iv_refresh_notification_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_notification, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_notification_animation, View.INVISIBLE);
        }

        NotificationManager notifyManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        assert notifyManager != null;

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists is allowed, so this can run on every redraw.
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.txt_notification), channelImportance);
            builder.setChannelId(channelId);
            notifyManager.createNotificationChannel(channel);
        }

        Notification notification = builder.build();
        // Assigning instead of OR-ing leaves FLAG_NO_CLEAR as the only flag, so clear-all doesn't
        // remove the notification.
        notification.flags = Notification.FLAG_NO_CLEAR;

        // Reusing id 1122 replaces the earlier notification, and the same id is used by the cancel
        // calls above.
        notifyManager.notify(1122, notification);
    }

    public boolean isTwelveHourFormat() {
        // Parsed the same way as the temperature setting: a missing value means a 24-hour clock.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", this));
    }

    @Override
    public void onSuccess(RequestType requestType, String response, String tag) {
        // Cleared first, so the worker's wait ends and the redraw below shows the refresh button
        // again.
        refreshing = false;
        if (requestType.equals(RequestType.NOTIFI_TEMP_WEATHER)) {
            weatherData = WeatherUtils.parseWeather(response);
            // Redraws before the timestamp is set; if parsing returned null, this shows the
            // placeholders.
            updateNotification();
            if (weatherData != null) {
                // This timestamp is what the 15-minute check in refreshWeather compares against on
                // the next run.
                weatherData.setUpdatedTime(System.currentTimeMillis());
                if (this.address != null) {
                    weatherData.setAddressFormatted(this.address.getFormatted_address());
                    ApplicationModules.getInstants().saveWeatherData(this, ApplicationModules.getAddressId(this.address), weatherData);
                }
            }
        }
    }


    @Override
    public void onErrorResponse(VolleyError error) {
        // Volley errors wait 1000 ms, then end the refresh and redraw with whatever weatherData is
        // held.
        handler.postDelayed(() -> {
            refreshing = false;
            updateNotification();
        }, 1000);
    }

    @Override
    public void onError(RequestType requestType, int errorCode, String errorMessage) {
        // Same handling for errors reported through ResultListener.
        handler.postDelayed(() -> {
            refreshing = false;
            updateNotification();
        }, 1000);
    }
}
