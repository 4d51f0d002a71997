/*
 * Refreshes the weather behind a home-screen widget for one saved address named in the queued
 * intent. onHandleWork looks up the address, and refreshAddress takes one of three paths: detect
 * the current location, reuse cached data under 30 minutes old, or fetch hourly weather. Network
 * results arrive in onSuccess or onError on the main-thread handler, and the response is parsed
 * and saved on an RxJava io thread. The paths shown end in finishRefresh, which clears the
 * volatile refreshing flag that the worker thread polls under a two-minute timeout, then redraws
 * the widget and refreshes the notification. A location result calls refreshAddress again with the
 * detected coordinates.
 */
package com.valbevia.weather.forecast.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.JobIntentService;

import com.valbevia.weather.forecast.R;
import com.valbevia.weather.forecast.database.ApplicationModules;
import com.valbevia.weather.forecast.database.PreferenceHelper;
import com.valbevia.weather.forecast.formatting.WeatherUtils;
import com.valbevia.weather.forecast.models.Location.Address;
import com.valbevia.weather.forecast.models.Location.Geometry;
import com.valbevia.weather.forecast.models.Location.Location;
import com.valbevia.weather.forecast.models.LocationNetwork;
import com.valbevia.weather.forecast.models.weather.WeatherEntity;
import com.valbevia.weather.forecast.network.LocationFetcher;
import com.valbevia.weather.forecast.network.RequestType;
import com.valbevia.weather.forecast.network.ResultListener;
import com.valbevia.weather.forecast.network.WeatherFetcher;
import com.valbevia.weather.forecast.widgets.WidgetHelper;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.utility.UtilsLib;

import java.lang.reflect.Type;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class WidgetService extends JobIntentService implements ResultListener {

    /**
     * Id read from the intent; it is passed to the WidgetHelper success and failure calls.
     */
    private String addressId = "";
    private Address address;

    private WeatherFetcher weatherFetcher;
    private LocationFetcher locationFetcher;

    private Handler handler = new Handler();
    private volatile boolean refreshing = false;

    /**
     * Set when work starts, and read by the timeout in onHandleWork.
     */
    private long startTime = 0;

    private Context appContext;


    public static void start(Context context, Intent intent) {
        // Job id 114 must be the same every time this class is queued.
        enqueueWork(context, WidgetService.class, 114, intent);
    }

    public WidgetService() {
    }


    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        locationFetcher = new LocationFetcher(this);
        // Both fetchers report back to this service through ResultListener.onSuccess and onError.
        weatherFetcher = new WeatherFetcher(this);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // An intent without extras does nothing; a refresh runs only when the refresh key is
        // present, whatever its value.
        if (intent.getExtras() != null) {
            try {
                startTime = System.currentTimeMillis();
                Bundle bundle = intent.getExtras();
                if (bundle.containsKey("com.valbevia.weather.forecastWIDGET_REFRESH")) {
                    this.addressId = bundle.getString("ADDRESS_ID");
                    address = ApplicationModules.getAddressByName(appContext, addressId);
                    // A null address goes on to refreshAddress, which ends the refresh after 1500
                    // ms.
                    if (addressId != null) {
                        refreshAddress(address);
                    }
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }

            // The worker thread stays here until refreshing is cleared.
            while (refreshing) {
                // Set time out 2 mins
                if (System.currentTimeMillis() - startTime >= 2 * 60 * 1000) {
                    // 2 * 60 * 1000 is 120000 ms, so a refresh still running two minutes after
                    // startTime is ended here.
                    DebugLog.loge("TIME_OUT");
                    finishRefresh();
                }
            }
        }
    }

    private void finishRefresh() {
        // Cleared first, so late network callbacks are ignored by onSuccess and the wait ends.
        refreshing = false;
        try {
            // The widget is redrawn under the address id from the current address field, whether
            // or not the fetch succeeded.
            DebugLog.loge("Address: " + ApplicationModules.getAddressId(address));
            WidgetHelper.updateWidget(ApplicationModules.getAddressId(address));

            // Check and refresh notification
            WeatherUtils.refreshNotification(appContext);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void refreshAddress(Address address) {
        // Set before any early exit, so the wait in onHandleWork lasts until finishRefresh runs.
        refreshing = true;

        // Offline or with no address, the refresh ends after 1500 ms with no network call.
        if (!UtilsLib.isNetworkConnect(appContext) || address == null) {
            handler.postDelayed(this::finishRefresh, 1500);
            return;
        }

        DebugLog.loge("WIDGET_REFRESH MANUAL: " + address.getFormatted_address());

        // When isAppAvailable returns false, the refresh ends at once.
        if (!WeatherUtils.isAppAvailable(appContext)) {
            finishRefresh();
            return;
        }

        // if location permission is granted and user already turn on GPS
        // start LocationService for update current location in background.
        if (RuntimePermissions.checkAccessLocationPermission(appContext)) {
            // LocationService starts only with location permission and an enabled provider; a
            // failed start is logged and the refresh goes on.
            if (WeatherUtils.isLocationProviderEnabled(appContext)) {
                try {
                    // Refresh request location in background service.
                    appContext.startService(new Intent(appContext, LocationService.class));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // A current-location address with no coordinates is detected first; handleLocationResponse
        // takes the CURRENT_LOCATION_IP result.
        if (address.isCurrentAddress && address.getGeometry() == null) {
            handler.post(() -> locationFetcher.detectLocation(appContext));
        } else {
            /* For non current Address*/
            double latitude = address.getGeometry().getLocation().getLat();
            double longitude = address.getGeometry().getLocation().getLng();
            // The cached entry is read under the address id so that its age can be checked below.
            WeatherEntity weatherDao = ApplicationModules.getInstants().getWeatherData(appContext, ApplicationModules.getAddressId(address));

            // Without coordinates there is nothing to fetch: the refresh ends at once.
            if (latitude == 0.0 || longitude == 0.0) {
                finishRefresh();
                return;
            }

            // 30 * 60 * 1000 is 1800000 ms, so data saved 20 minutes ago (1200000 ms) is kept, and
            // the refresh ends after 3000 ms with no network call.
            if (weatherDao != null && System.currentTimeMillis() - weatherDao.getUpdatedTime() < 30 * 60 * 1000) {
                handler.postDelayed(this::finishRefresh, 3 * 1000);
            } else {
                // The fetcher is given the address name before the request is posted; onSuccess
                // sends WEATHER_REQUEST results to handleWeatherResponse.
                weatherFetcher.setAddress(address.getFormatted_address());
                handler.post(() -> weatherFetcher.getWeatherDataHourly(latitude, longitude, 0L));
            }
        }
    }

    @SuppressLint("CheckResult")
    private void handleWeatherResponse(String response) {
        // Parsing and saving run on an io thread and emit true when data was saved and false when
        // parsing returned null; the widget is updated on the main thread.
        Observable.create((ObservableOnSubscribe<Object>) emitter -> {
            try {
                WeatherEntity weatherDao = WeatherUtils.parseWeather(response);
                if (weatherDao != null) {
                    // Set currently time
                    weatherDao.setUpdatedTime(System.currentTimeMillis());
                    // Saved under the id of the address field, with the current time as its update
                    // time.
                    ApplicationModules.getInstants().saveWeatherData(appContext, ApplicationModules.getAddressId(address), weatherDao);
                    emitter.onNext(true);
                } else {
                    emitter.onNext(false);
                }
            } catch (Exception e) {
                DebugLog.loge(e);
                // After onError, the onComplete below has no effect on the subscriber.
                emitter.onError(e);
            }
            emitter.onComplete();
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    if ((boolean) result) {
                        WidgetHelper.showRefreshSucceeded(addressId);
                    } else {
                        WidgetHelper.showRefreshFailed(addressId);
                    }
                    // Each outcome ends the refresh 1000 ms after the status is shown.
                    handler.postDelayed(this::finishRefresh, 1000);
                }, e -> {
                    WidgetHelper.showRefreshFailed(addressId);
                    handler.postDelayed(this::finishRefresh, 1000);
                });
    }

    @SuppressLint("CheckResult")
    private void handleLocationResponse(String response) {
        // Builds a current-location address from the IP lookup on an io thread, then continues on
        // the main thread.
        Observable.create((ObservableOnSubscribe<Object>) emitter -> {
            try {
                LocationNetwork locationNetwork = parseLocation(response);
                Address address = new Address();
                address.isCurrentAddress = true;
                // If parseLocation returned null, the call below throws and is caught, so the
                // address keeps no geometry and ends as a failure.
                try {
                    // A null city gives an empty first part, for example ",<country>".
                    address.setFormatted_address(String.format("%s,%s",
                            locationNetwork.getCity() == null ? "" : locationNetwork.getCity(), locationNetwork.getCountry()));
                    address.setGeometry(new Geometry(new Location(locationNetwork.getLatitude(), locationNetwork.getLongitude())));
                    // The detected address is stored under KEY_OBJECT_ADDRESS.
                    PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", appContext);
                } catch (Exception e) {
                    address.setFormatted_address(appContext.getString(R.string.txt_current_location));
                }
                emitter.onNext(address);
            } catch (Exception e) {
                DebugLog.loge(e);
                emitter.onError(e);
            }
            emitter.onComplete();
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    Address address = ((Address) result);
                    // No geometry means the lookup failed, so failure is shown.
                    if (address.getGeometry() == null) {
                        showRefreshError();
                    } else {
                        // Check and refresh notification
                        WeatherUtils.refreshNotification(appContext);

                        // This address now has a geometry, so refreshAddress takes the weather
                        // path instead of detecting again.
                        refreshAddress(address);
                    }
                }, e -> {
                    showRefreshError();
                });
    }

    private void showRefreshError() {
        // Shows failure for this widget and ends the refresh after 1000 ms.
        WidgetHelper.showRefreshFailed(addressId);
        handler.postDelayed(this::finishRefresh, 1000);
    }

    @SuppressLint("CheckResult")
    @Override
    public void onSuccess(RequestType requestType, String response, String tag) {
        // Check refreshing is already terminated!!!
        if (!refreshing) {
            // Results that arrive after a timeout or after finishRefresh are dropped.
            return;
        }
        // Request types other than WEATHER_REQUEST and CURRENT_LOCATION_IP are ignored.
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            handleWeatherResponse(response);
        } else if (requestType.equals(RequestType.CURRENT_LOCATION_IP)) {
            handleLocationResponse(response);
        }
    }

    /**
     * Parses into a JsonObject, then maps it to LocationNetwork; any parse error is logged and
     * gives null.
     */
    private LocationNetwork parseLocation(String response) {
        try {
            Gson gson = new Gson();
            JsonObject jsonObject = gson.fromJson(response, JsonObject.class);
            Type type = new TypeToken<LocationNetwork>() {
            }.getType();
            return gson.fromJson(jsonObject, type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onError(RequestType requestType, int errorCode, String errorMessage) {
        DebugLog.loge("\nTAG: " + requestType + "\naddress_id: " + addressId);
        // Any request error shows failure and ends the refresh.
        showRefreshError();
    }

    @Override
    public void onDestroy() {
        DebugLog.loge("");
        super.onDestroy();
    }
}
