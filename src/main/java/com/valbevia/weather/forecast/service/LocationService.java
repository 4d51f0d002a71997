/*
 * Tracks the device position in the background and turns each fix into a saved current address. On
 * start it connects a Google Play services client; once connected it asks for one high-accuracy
 * fix and arms a handler tick that reconnects three minutes later if the screen is on. Each fix
 * goes to FetchAddressIntentService with a ResultReceiver; an empty or failed reply falls back to
 * a network geocode request, whose JSON is parsed on an io thread. Either path saves an Address in
 * preferences, refreshes widgets and sends the service broadcast, while failures send that same
 * action with DETECT_LOCATION false. A provider-change receiver reconnects when GPS is enabled,
 * and otherwise re-resolves the last fix.
 */
package com.valbevia.weather.forecast.service;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valbevia.weather.forecast.network.ResultListener;
import com.valbevia.weather.forecast.network.RequestType;
import com.valbevia.weather.forecast.network.GeocodeTask;
import com.valbevia.weather.forecast.network.UrlBuilder;
import com.valbevia.weather.forecast.formatting.PlaceStorage;
import com.valbevia.weather.forecast.formatting.WeatherUtils;
import com.valbevia.weather.forecast.database.PreferenceHelper;
import com.valbevia.weather.forecast.models.CurrentLocation.AddressLocation;
import com.valbevia.weather.forecast.models.CurrentLocation.Components;
import com.valbevia.weather.forecast.models.CurrentLocation.CurrentLocation;
import com.valbevia.weather.forecast.models.Event;
import com.valbevia.weather.forecast.models.GeoPlace;
import com.valbevia.weather.forecast.models.Location.Address;
import com.valbevia.weather.forecast.models.Location.Geometry;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class LocationService extends Service
        implements Response.ErrorListener,
        ResultListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {
    /**
     * Built with no Looper argument while the service is created, so it binds to the main thread
     * and the location tick runs there.
     */
    private Handler handler = new Handler();
    private Context context;
    private GoogleApiClient apiClient;
    private LocationResultReceiver resultReceiver;
    /**
     * Most recent fix, read by both address paths and passed as an extra to the intent service.
     */
    protected Location lastLocation;
    /**
     * Set when an address lookup is requested and cleared when the ResultReceiver answers;
     * onConnected issues the lookup again while it is still set.
     */
    protected boolean addressPending = false;

    // Runs after 3 minutes (interval configured to 3 minutes)
    private Runnable locationRunnable = () -> {
        if (WeatherUtils.isScreenOn(LocationService.this)) {
            DebugLog.loge("Screen is ON -> update location");
            startLocationUpdates();
        } else {
            // Only the delay is re-armed here, so no fix is taken until a later tick finds the
            // screen on.
            DebugLog.loge("Screen is OFF -> do nothing -> start interval delay");
            scheduleLocationUpdate();
        }
    };

    /**
     * Registered in onCreate for PROVIDERS_CHANGED and unregistered in onDestroy.
     */
    BroadcastReceiver providerReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // With GPS on, a reconnect fetches a fresh fix; with it off, only the address of the
            // last fix (if any) is looked up again.
            if (isGpsEnabled()) {
                startLocationUpdates();
            } else {
                fetchAddressIfKnown();
            }
        }
    };

    /**
     * Called when the service is created
     */
    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        // The Handler ties onReceiveResult to the main thread, the same thread as the location
        // callbacks.
        resultReceiver = new LocationService.LocationResultReceiver(new Handler());
        buildApiClient();
        registerReceiver(providerReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"));
    }

    /**
     * Leaves apiClient null when Play services is unavailable, which every caller checks; an
     * exception sends the service action with no DETECT_LOCATION extra.
     */
    protected synchronized void buildApiClient() {
        try {
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
                apiClient = new GoogleApiClient.Builder(context)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(LocationServices.API)
                        .build();
            }
        } catch (Exception e) {
            this.sendBroadcast(new Intent("com.valbevia.weather.forecastBROADCAST_LOCATION_SERVICE_ACTION"));
        }
    }

    private void startLocationUpdates() {
        // Disconnecting first makes connect start a new session, so onConnected fires again and
        // requests another single fix.
        stopLocationUpdates();
        if (apiClient == null) {
            buildApiClient();
        }
        if (apiClient != null) {
            apiClient.connect();
        }
    }

    private void stopLocationUpdates() {
        // A client still connecting is stopped too, so no connect callback comes after a stop.
        if (apiClient != null && (apiClient.isConnected() || apiClient.isConnecting())) {
            apiClient.disconnect();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startLocationUpdates();
        // START_STICKY lets the system recreate the service after it is killed; every start
        // command reconnects.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service is only started.
        return null;
    }

    /**
     * Called when the service is stopped
     */
    @Override
    public void onDestroy() {
        unregisterReceiver(providerReceiver);
        // Updates and the pending tick are both cancelled so nothing reconnects after the service
        // is gone.
        stopLocationUpdates();
        if (handler != null) {
            handler.removeCallbacks(locationRunnable);
        }
        super.onDestroy();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Any exception in this callback is swallowed, so a failed request leaves no pending tick.
        if (context == null) return;
        try {
            if (hasLocationPermission(context)) {
                // The next tick is armed before requesting, so the three-minute cycle continues
                // even if no fix arrives.
                scheduleLocationUpdate();
                LocationRequest request = LocationRequest.create();
                request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                // One update per connection: interval 180000 ms is three minutes and the fastest
                // interval 30000 ms is thirty seconds, but setNumUpdates(1) ends the request after
                // the first fix, so repeats come from the handler tick.
                request.setInterval(180000L);
                request.setFastestInterval(30000L);
                request.setNumUpdates(1);
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, request, this);
            } else {
                // Without permission no tick is armed, so updates stop until a start command or
                // provider change reconnects.
                DebugLog.loge("Location permission not granted");
            }
            if (addressPending) startAddressFetch();
        } catch (Exception e) { }
    }

    /**
     * Returns true only when both fine and coarse location are granted; denying either one gives
     * false.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public boolean hasLocationPermission(Context context) {
        int fineLocation = android.support.v4.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION);
        int coarseLocation = android.support.v4.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        return (fineLocation == PackageManager.PERMISSION_GRANTED && coarseLocation == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Reconnects at once; apiClient is non-null here because this callback is registered on
        // it.
        apiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        stopLocationUpdates();
        sendBroadcast(new Intent("com.valbevia.weather.forecastBROADCAST_LOCATION_SERVICE_ACTION"));
    }

    @Override
    public void onLocationChanged(Location location) {
        // A null fix is ignored and keeps the previous lastLocation.
        if (location != null) {
            DebugLog.loge("\n----\nlatitude: " + location.getLatitude() +"\nlongitude: " + location.getLongitude() + "\n----");
            lastLocation = location;
            startAddressFetch();
        }
    }

    /**
     * Schedules the location runnable to run after 3 minutes
     */
    private void scheduleLocationUpdate() {
        if (handler == null) handler = new Handler();
        // Removing first keeps at most one pending tick, so repeated calls restart the
        // three-minute delay instead of stacking runs.
        handler.removeCallbacks(locationRunnable);
        handler.postDelayed(locationRunnable, 180000L);
    }

    private void fetchAddressIfKnown() {
        if (lastLocation != null) {
            startAddressFetch();
        }
    }

    /**
     * Checks whether the GPS provider is enabled
     * */
    public boolean isGpsEnabled() {
        // Any exception, such as a missing location manager, makes the result false.
        try {
            return ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {}
        return false;
    }


    private void fetchAddress(double lat, double lng) {
        try {
            // Without a network nothing is sent and no failure is broadcast; replies arrive
            // through onSuccess or onError tagged ADDRESS_DETAILS.
            if (WeatherUtils.isNetworkAvailable(this)) {
                DebugLog.loge("");
                new GeocodeTask().execute(
                        UrlBuilder.buildGeocodeUrl(lat, lng),
                        "GET_ADDRESS_FROM_LAT_LNG",
                        true,
                        this,
                        RequestType.ADDRESS_DETAILS
                );
            }
        } catch (Exception e) {}
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        notifyDetectionFailed();
    }

    @Override
    @SuppressLint("CheckResult")
    public void onSuccess(RequestType type, String result, String cacheKey) {
        // Replies of other types, or null or empty bodies, are ignored.
        if (type == RequestType.ADDRESS_DETAILS && result != null && !result.isEmpty()) {
            // Read once, so all saved coordinates come from one fix even if a newer one arrives.
            final Location fix = lastLocation;
            // Parsing and saving run on the io scheduler; only the error callback on the main
            // thread does any work.
            Observable.create((ObservableOnSubscribe<Object>) emitter -> {
                CurrentLocation currentLocation = parseCurrentLocation(result);
                if (currentLocation != null && !currentLocation.getResults().isEmpty()) {
                    try {
                        String address = currentLocation.getResults().get(0).getFormatted_address();
                        String cleanAddress = buildAddressString(currentLocation.getResults().get(0));
                        // A user setting picks the full formatted address or the shorter region
                        // and country form.
                        String addressToShow = WeatherUtils.isShowFullAddress(context) ? address : cleanAddress;
                        Address addressObj = new Address();
                        Geometry geometry = new Geometry(
                                new com.valbevia.weather.forecast.models.Location.Location(
                                        fix.getLatitude(),
                                        fix.getLongitude()
                                )
                        );
                        addressObj.setFormatted_address(addressToShow);
                        addressObj.setGeometry(geometry);
                        addressObj.isCurrentAddress = true;
                        // Save it for later use
                        PreferenceHelper.saveObjectSPR(addressObj, "KEY_OBJECT_ADDRESS", context);
                        // Notify about that
                        onAddressUpdated();
                        // Notify to update views
                        sendBroadcast(new Intent("com.valbevia.weather.forecastBROADCAST_LOCATION_SERVICE_ACTION"));
                        // Store for places list
                        DecimalFormat df = new DecimalFormat("#.####");
                        GeoPlace place = new GeoPlace();
                        place.latitude = df.format(fix.getLatitude());
                        place.longitude = df.format(fix.getLongitude());
                        place.full_address_name= address;
                        place.short_address_name = cleanAddress;
                        PlaceStorage.savePlace(this, place);
                        emitter.onNext(true);
                    } catch (Exception e) {
                        DebugLog.loge(e);
                        emitter.onError(e);
                    }
                } else {
                    // An unparsable reply or empty results list ends in notifyDetectionFailed
                    // through the error callback.
                    emitter.onError(new NullPointerException(""));
                }
                // After onError this completion is dropped by the emitter, so the subscriber sees
                // one terminal event.
                emitter.onComplete();
            })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(res -> {}, throwable -> {
                notifyDetectionFailed();
            });
        }
    }

    /**
     * Build address using just region name and country name from results
     * Removes extra pin-codes and words
     * @param bestResult best result after parsing the json for specific address
     * @return address, like, 'region, country'
     */
    private String buildAddressString(AddressLocation bestResult) {
        // The loop appends the region and then ", country" in component order, e.g. "California"
        // and "United States" give "California, United States".
        if (bestResult == null) {
            return "";
        }
        try {
            StringBuilder addressString = new StringBuilder();
            ArrayList<Components> addressComponents = bestResult.address_components;
            for(int i = 0; i < addressComponents.size(); i++) {
                if (addressComponents.get(i).types.contains("administrative_area_level_1")) {
                    addressString.append(addressComponents.get(i).long_name);
                }
                if (addressComponents.get(i).types.contains("country")) {
                    addressString.append(", ");
                    addressString.append(addressComponents.get(i).long_name);
                }
            }
            return addressString.toString().trim();
        } catch (Exception e) {
            DebugLog.loge(e);
            return bestResult.getFormatted_address();
        }
    }

    @Override
    public void onError(RequestType type, int code, String message) {
        // Errors for other request types are ignored.
        if (type == RequestType.ADDRESS_DETAILS) {
            notifyDetectionFailed();
        }
    }

    /**
     * Unlike success broadcasts, which carry no extra, this one sets DETECT_LOCATION to false so
     * receivers can tell a failed detection.
     */
    private void notifyDetectionFailed() {
        Intent intent = new Intent("com.valbevia.weather.forecastBROADCAST_LOCATION_SERVICE_ACTION");
        intent.putExtra("DETECT_LOCATION", false);
        sendBroadcast(intent);
    }

    /**
     * Parses to a generic JsonObject, then maps that to CurrentLocation; malformed JSON gives
     * null, which onSuccess treats as failure.
     */
    private CurrentLocation parseCurrentLocation(String responseString) {
        try {
            Gson gson = new Gson();
            JsonObject json = gson.fromJson(responseString, JsonObject.class);
            return gson.fromJson(json, new TypeToken<CurrentLocation>() {}.getType());
        } catch (Exception e) {
            return null;
        }
    }



    /**
     * Receives the intent service's reply on the main thread and decides between saving its text
     * and the network fallback.
     */
    class LocationResultReceiver extends ResultReceiver {
        LocationResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Cleared for any outcome, so later reconnects don't repeat a lookup that has already
            // answered.
            addressPending = false;
            String addressOutput = resultData.getString("com.valbevia.weather.forecast.RESULT_DATA_KEY");
            // The saved coordinates come from lastLocation at receipt time, which may be newer
            // than the fix that was sent; without any fix the reply is dropped.
            if (lastLocation != null) {
                // Code 0 with non-empty text is saved directly; empty text or any other code falls
                // back to the network geocoder.
                if (resultCode == 0) {
                    if (addressOutput != null && !addressOutput.isEmpty()) {
                        Address address = new Address();
                        address.setFormatted_address(addressOutput);
                        address.isCurrentAddress = true;
                        address.setGeometry(new Geometry(
                                new com.valbevia.weather.forecast.models.Location.Location(
                                        lastLocation.getLatitude(),
                                        lastLocation.getLongitude())
                        ));
                        PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", context);
                        Intent intent = new Intent("com.valbevia.weather.forecastBROADCAST_LOCATION_SERVICE_ACTION");
                        sendBroadcast(intent);
                        onAddressUpdated();
                    } else {
                        fetchAddress(lastLocation.getLatitude(), lastLocation.getLongitude());
                    }
                } else {
                    DebugLog.loge("ERROR: " + addressOutput);
                    fetchAddress(lastLocation.getLatitude(), lastLocation.getLongitude());
                }
            }
        }
    }

    /**
     * The flag is set before the service is started so that, if starting fails, the next
     * onConnected tries again.
     */
    public void startAddressFetch() {
        addressPending = true;
        startFetchService();
    }

    protected void startFetchService() {
        try {
            // The ResultReceiver and lastLocation travel as extras; a failure to start is
            // swallowed and addressPending stays set.
            Intent intent = new Intent(this, FetchAddressIntentService.class);
            intent.putExtra("com.valbevia.weather.forecast.RECEIVER", resultReceiver);
            intent.putExtra("com.valbevia.weather.forecast.LOCATION_DATA_EXTRA", lastLocation);
            context.startService(intent);
        } catch (Exception e) { }
    }

    public void onAddressUpdated() {
        DebugLog.loge("");
        // Widgets are refreshed first, then listeners are told through the EventBus event.
        WeatherUtils.updateWidgets(context);
        // Start notification if enabled
        if (WeatherUtils.isNotificationEnabled(this) && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            NotificationService.start(context, new Intent());
        }
        EventBus.getDefault().post(Event.CURRENT_ADDRESS_CHANGED);
    }

}
