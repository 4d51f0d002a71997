/*
 * Runs WeatherFetcher against a live server, a closed port and a silent one, and provides the
 * Recorder listener shared by the other network tests. Recorder turns each callback into a "type
 * detail" string and keeps the last success body; await pumps the main looper in real time until
 * the first callback arrives. The live test fetches two places, parses each body, stamps it and
 * caches it under the place name through ApplicationModules, then reads both back to show the
 * cache keeps them apart. Tests point the fetcher at an endpoint through the weather.server
 * property, which is restored after every test.
 */
package com.valbevia.weather.forecast.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assume.assumeFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.valbevia.weather.forecast.database.ApplicationModules;
import com.valbevia.weather.forecast.formatting.WeatherUtils;
import com.valbevia.weather.forecast.models.weather.WeatherEntity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WeatherFetcherTest {

    private final String server = System.getProperty("weather.server", "");

    @After
    public void restoreServer() {
        System.setProperty("weather.server", server);
    }

    /** Records what a fetcher reports: "type status/extra body". */
    static class Recorder implements ResultListener {
        /**
         * One entry per callback, in arrival order: a success adds the address, an error adds the
         * status.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * Set only by onSuccess, and overwritten by any later success.
         */
        String body;

        @Override
        public void onSuccess(RequestType type, String result, String address) {
            body = result;
            calls.add(type + " " + address);
        }

        @Override
        public void onError(RequestType type, int status, String result) {
            calls.add(type + " " + status);
        }

        /**
         * Polls at most 200 times with 50 ms sleeps, about 10 s in all. Each round runs pending
         * main-looper tasks, where the callbacks are delivered, and the loop returns as soon as
         * one call is recorded. Tests that must rule out a second callback therefore idle the
         * looper themselves instead.
         */
        void await() throws InterruptedException {
            for (int i = 0; i < 200 && calls.isEmpty(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
        }
    }

    @Test
    public void forecastsOfTwoPlacesAreFetchedCachedAndReadBack() throws Exception {
        assumeFalse(server.isEmpty());
        Context context = RuntimeEnvironment.getApplication();
        String[] names = {"Paris, France", "Tokyo, Japan"};
        double[][] points = {{48.8566, 2.3522}, {35.6762, 139.6503}};
        // Each place gets a fresh recorder and fetcher, so one place's callback cannot end the
        // other's wait.
        for (int i = 0; i < 2; i++) {
            Recorder recorder = new Recorder();
            WeatherFetcher fetcher = new WeatherFetcher(recorder);
            fetcher.setAddress(names[i]);
            fetcher.getWeatherData(points[i][0], points[i][1], 0);
            recorder.await();
            assertEquals("[WEATHER_REQUEST " + names[i] + "]", recorder.calls.toString());
            WeatherEntity weather = WeatherUtils.parseWeather(recorder.body);
            // Stamps the entity with the current time before it is cached under the place name.
            weather.setUpdatedTime(System.currentTimeMillis());
            ApplicationModules.getInstants().saveWeatherData(context, names[i], weather);
        }

        WeatherEntity paris = ApplicationModules.getInstants().getWeatherData(context, "Paris, France");
        WeatherEntity tokyo = ApplicationModules.getInstants().getWeatherData(context, "Tokyo, Japan");
        assertEquals("Europe/Paris", paris.getTimezone());
        assertEquals("Asia/Tokyo", tokyo.getTimezone());
        // The offset arrives as a string; Tokyo's 9 hours is compared as a float.
        assertEquals(9f, Float.parseFloat(tokyo.getOffset()), 0f);
        assertEquals(48, paris.getHourly().getData().size());
        assertEquals(8, tokyo.getDaily().getData().size());
        assertNotNull(tokyo.getCurrently().getIcon());
        assertNotNull(paris.getDaily().getData().get(0).getMoonPhase());
    }

    @Test
    public void aServerThatIsDownOrSilentEndsInOneError() throws Exception {
        try (ServerSocket silent = new ServerSocket(0)) {
            int closedPort;
            // Binds a socket and closes it at once, leaving a port with nothing listening, so the
            // connection is refused.
            try (ServerSocket closed = new ServerSocket(0)) {
                closedPort = closed.getLocalPort();
            }
            // Nothing listens: Volley's failure is reported.
            System.setProperty("weather.server", "http://127.0.0.1:" + closedPort);
            Recorder down = new Recorder();
            // The coordinates don't matter, since the request never gets an answer.
            new WeatherFetcher(down).getWeatherData(1, 2, 0);
            down.await();
            assertEquals("[WEATHER_REQUEST -101]", down.calls.toString());

            // Connected but never answered: the 10 s timeout reports, once.
            System.setProperty("weather.server", "http://127.0.0.1:" + silent.getLocalPort());
            Recorder silentRecorder = new Recorder();
            new WeatherFetcher(silentRecorder).getWeatherData(1, 2, 0);
            // Moves the main looper 11 s ahead so the timeout fires. Idling here instead of
            // calling await keeps any second report in the list, which the assertion then rules
            // out.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
            assertEquals("[WEATHER_REQUEST -101]", silentRecorder.calls.toString());
        }
    }
}
