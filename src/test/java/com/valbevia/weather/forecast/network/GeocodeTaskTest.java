/*
 * Sends a live address search for Ho Chi Minh through GeocodeTask and checks that the first
 * returned place has the expected name and coordinates. It waits for the callback with
 * WeatherFetcherTest's recording listener, then parses the recorded body with Gson into the search
 * result model.
 */
package com.valbevia.weather.forecast.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import com.google.gson.Gson;
import com.valbevia.weather.forecast.models.Location.Address;
import com.valbevia.weather.forecast.models.Location.ResultSearch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeocodeTaskTest {

    @Test
    public void anAddressSearchIsAnsweredWithItsPlaces() throws Exception {
        // Skipped unless a server is configured through the weather.server system property.
        assumeFalse(System.getProperty("weather.server", "").isEmpty());
        WeatherFetcherTest.Recorder recorder = new WeatherFetcherTest.Recorder();
        new GeocodeTask().request(UrlBuilder.buildAddressGeocodeUrl("Ho Chi Minh"), "SEARCH_ADDRESS", true,
                recorder, RequestType.LOCATION_REQUEST, "Ho Chi Minh");
        recorder.await();

        // Exactly one success callback, and its address argument is the search text passed last to
        // request.
        assertEquals("[LOCATION_REQUEST Ho Chi Minh]", recorder.calls.toString());
        Address place = new Gson().fromJson(recorder.body, ResultSearch.class).getResults().get(0);
        assertTrue(place.getFormatted_address().startsWith("Ho Chi Minh City"));
        // Coordinates are compared within 0.01 degrees.
        assertEquals(10.82, place.getGeometry().getLocation().getLat(), 0.01);
        assertEquals(106.63, place.getGeometry().getLocation().getLng(), 0.01);
    }
}
