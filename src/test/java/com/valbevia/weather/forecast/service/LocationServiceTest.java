/*
 * Tests how `LocationService` turns a location fix into a named address. A shadow `Geocoder`
 * answers every lookup with a static list set by the test. `fix` feeds a location to the service
 * and then runs, in the same thread, the last `FetchAddressIntentService` start it made. The
 * results are read from the current address in `ApplicationModules`, from the place cache in
 * `PlaceStorage`, and from broadcasts and `MainActivity` texts. The server test runs only when the
 * `weather.server` system property is set, and swaps that property to force a failure.
 */
package com.valbevia.weather.forecast.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.valbevia.weather.forecast.MainActivity;
import com.valbevia.weather.forecast.R;
import com.valbevia.weather.forecast.database.ApplicationModules;
import com.valbevia.weather.forecast.database.PreferenceHelper;
import com.valbevia.weather.forecast.formatting.PlaceStorage;
import com.valbevia.weather.forecast.models.GeoPlace;
import com.valbevia.weather.forecast.models.Location.Address;
import com.valbevia.weather.forecast.models.Location.Geometry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationServiceTest.AnsweringGeocoder.class)
public class LocationServiceTest {

    /** Every Geocoder answers with the addresses the test sets (none by default). */
    @Implements(Geocoder.class)
    public static class AnsweringGeocoder {
        /**
         * Static so the `Geocoder` the service creates sees what the test set; each test sets it
         * before the fix it depends on.
         */
        static List<android.location.Address> answer = Collections.emptyList();

        @Implementation
        protected List<android.location.Address> getFromLocation(double lat, double lng, int max) {
            return answer;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aGeocoderAddressIsSavedShortCachedAndReadBackFullFromTheCache() throws Exception {
        android.location.Address found = new android.location.Address(Locale.US);
        found.setAddressLine(0, "12 Main St");
        found.setAddressLine(1, "Springfield");
        found.setAddressLine(2, "USA");
        AnsweringGeocoder.answer = Collections.singletonList(found);
        LocationService service = Robolectric.buildService(LocationService.class).create().get();

        fix(service, 39.7817, -89.6501);
        assertEquals("Springfield, USA", current().getFormatted_address());
        assertEquals(39.7817, current().getGeometry().getLocation().getLat(), 1e-9);
        // One fix gives exactly one broadcast.
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
        // The cache is written asynchronously, so the test waits for it before reading.
        waitFor(() -> PlaceStorage.loadPlace(app, "39.7817", "-89.6501") != null);
        assertEquals("12 Main St, Springfield, USA", PlaceStorage.loadPlace(app, "39.7817", "-89.6501").full_address_name);

        AnsweringGeocoder.answer = Collections.emptyList();
        // From here the geocoder finds nothing and the full address is asked for, so a new name
        // can only come from the cache.
        PreferenceHelper.saveBooleanSPR("KEY_SHOW_FULL_ADDRESS", true, app);
        // GPS turned off: the provider change names the last fix again, now from the cache.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        // The provider change made the service start a second fetch next to the first one.
        assertEquals(2, shadowOf(app).getAllStartedServices().size());
        answerFetch();
        assertEquals("12 Main St, Springfield, USA", current().getFormatted_address());
    }

    @Test
    public void aGeocoderAddressOfOneOrTwoLinesIsTheShortNameToo() throws Exception {
        LocationService service = Robolectric.buildService(LocationService.class).create().get();
        android.location.Address found = new android.location.Address(Locale.US);
        found.setAddressLine(0, "Springfield");
        found.setAddressLine(1, "USA");
        AnsweringGeocoder.answer = Collections.singletonList(found);
        fix(service, 39.7817, -89.6501);
        assertEquals("Springfield, USA", current().getFormatted_address());

        found = new android.location.Address(Locale.US);
        found.setAddressLine(0, "12 Main St, Springfield, IL 62701, USA");
        AnsweringGeocoder.answer = Collections.singletonList(found);
        fix(service, 39.7818, -89.6502);
        assertEquals("12 Main St, Springfield, IL 62701, USA", current().getFormatted_address());
    }

    @Test
    public void withoutAGeocoderTheServerNamesTheFixAndAFailureFallsBackToTheIpLookup() throws Exception {
        String server = System.getProperty("weather.server", "");
        // Skipped unless a server address is given as a system property.
        assumeFalse(server.isEmpty());
        AnsweringGeocoder.answer = Collections.emptyList();
        // Current location mode is on, and an older address, "Somewhere" at 1, 2, is stored, so a
        // change is visible.
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, app);
        Address before = new Address("Somewhere", false);
        before.setGeometry(new Geometry(new com.valbevia.weather.forecast.models.Location.Location(1, 2)));
        PreferenceHelper.saveObjectSPR(before, "KEY_OBJECT_ADDRESS", app);
        // Heard before MainActivity: a failure report puts the server back for its IP lookup.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any broadcast of this action restores the real server, so the IP lookup
                // triggered after the failure reaches it.
                System.setProperty("weather.server", server);
            }
        }, new IntentFilter("com.valbevia.weather.forecastBROADCAST_LOCATION_SERVICE_ACTION"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LocationService service = Robolectric.buildService(LocationService.class).create().get();

        // The geocoder answers nothing here, so the server names the fix, with a full name down to
        // the city and a short name from the state on.
        fix(service, 41.88, -87.63);
        waitFor(() -> current().getFormatted_address().startsWith("Illinois"));
        assertEquals("Illinois, United States", current().getFormatted_address());
        waitFor(() -> PlaceStorage.loadPlace(app, "41.88", "-87.63") != null);
        GeoPlace place = PlaceStorage.loadPlace(app, "41.88", "-87.63");
        assertEquals(Arrays.asList("Chicago, Illinois, United States", "Illinois, United States"),
                Arrays.asList(place.full_address_name, place.short_address_name));
        TextView title = main.findViewById(R.id.tvTitle);
        waitFor(() -> title.getText().toString().startsWith("Illinois"));
        assertEquals("Illinois, United States", title.getText().toString());

        // Port 0 gets a free local port; once the socket closes nothing listens there, so requests
        // to it are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("weather.server", "http://127.0.0.1:" + closed.getLocalPort());
        }
        try {
            fix(service, 48.85, 2.35);
        } finally {
            // Restored even if the fix throws, so later code sees the real server.
            System.setProperty("weather.server", server);
        }
        waitFor(() -> current().getFormatted_address().startsWith("New York"));
        // Compared exactly as the fallback lookup writes it.
        assertEquals("New York,United States", current().getFormatted_address());
    }

    private void fix(LocationService service, double lat, double lng) {
        // Provider "fused"; only latitude and longitude are set before the service is called
        // directly.
        Location location = new Location("fused");
        location.setLatitude(lat);
        location.setLongitude(lng);
        service.onLocationChanged(location);
        answerFetch();
    }

    private void answerFetch() {
        List<Intent> started = shadowOf(app).getAllStartedServices();
        // The most recent start is taken to be the fetch the service just made.
        Intent fetch = started.get(started.size() - 1);
        // `handleIntent` runs the fetch on this thread, then the idle delivers what it posted to
        // the main looper.
        Robolectric.buildIntentService(FetchAddressIntentService.class, fetch).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Address current() {
        return ApplicationModules.getCurrentAddress(app);
    }

    /**
     * Polls up to 600 times with 50 ms pauses, about 30 s, running the main looper each round; on
     * timeout it returns quietly and the next assertion fails.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
