/*
 * Drives LocationFetcher's IP-based location lookup against a live server and against one that
 * never answers, recording callbacks with WeatherFetcherTest's listener. The configured server URL
 * is read when the test instance is built and written back after each test, because the timeout
 * test points weather.server at a local socket. Both tests end by checking that the fetcher no
 * longer reports itself as locating, so a later lookup is not blocked.
 */
package com.valbevia.weather.forecast.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assume.assumeFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.gson.Gson;
import com.valbevia.weather.forecast.database.PreferenceHelper;
import com.valbevia.weather.forecast.models.LocationNetwork;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LocationFetcherTest {

    private final String server = System.getProperty("weather.server", "");
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void restoreServer() {
        System.setProperty("weather.server", server);
    }

    @Test
    public void theIpLocationIsFoundWithAKeyFetchedFirst() throws Exception {
        // Needs a live server; skipped when the property is empty.
        assumeFalse(server.isEmpty());
        WeatherFetcherTest.Recorder recorder = new WeatherFetcherTest.Recorder();
        LocationFetcher fetcher = new LocationFetcher(recorder);
        fetcher.detectLocation(context);
        recorder.await();

        // The success callback carries an empty address, hence the trailing space after the
        // request type.
        assertEquals("[CURRENT_LOCATION_IP ]", recorder.calls.toString());
        LocationNetwork location = new Gson().fromJson(recorder.body, LocationNetwork.class);
        assertEquals("New York", location.getCity());
        assertEquals("US", location.country_code);
        assertEquals(40.71, location.getLatitude(), 0.01);
        // The lookup leaves a location API key stored in preferences.
        assertFalse(PreferenceHelper.getApiKeyFindLocation(context).isEmpty());
        assertFalse(fetcher.isLocating());
    }

    @Test
    public void aTimeoutReportsAndLetsTheNextLookupRun() throws Exception {
        // Port 0 picks a free port. Connections are accepted into the socket's backlog, but
        // nothing reads or replies, so the request waits until it times out.
        try (ServerSocket silent = new ServerSocket(0)) {
            System.setProperty("weather.server", "http://127.0.0.1:" + silent.getLocalPort());
            WeatherFetcherTest.Recorder recorder = new WeatherFetcherTest.Recorder();
            LocationFetcher fetcher = new LocationFetcher(recorder);
            fetcher.detectLocation(context);
            // Moves the main looper's clock 11 seconds ahead, past the fetcher's timeout, without
            // waiting in real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));

            // A single error callback with status -101 and nothing else, so the timeout is
            // reported once.
            assertEquals("[CURRENT_LOCATION_IP -101]", recorder.calls.toString());
            assertFalse(fetcher.isLocating());
        }
    }
}
