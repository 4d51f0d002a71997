/*
 * Exercises the place store behind ApplicationModules. One test seeds the shipped cities and
 * searches them, with the seeding and search callbacks polled on the main looper. The other builds
 * the saved-address list with and without current location.
 */
package com.valbevia.weather.forecast.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.valbevia.weather.forecast.formatting.PlaceStorage;
import com.valbevia.weather.forecast.formatting.WeatherUtils;
import com.valbevia.weather.forecast.models.Location.Address;
import com.valbevia.weather.forecast.models.Location.Geometry;
import com.valbevia.weather.forecast.models.Location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApplicationModulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Unlike TestHelpers.runUntil, this runs only queued tasks without moving the clock, for up to
     * 200 rounds with 50 ms of real sleep (about 10 s). It never asserts, so a timeout shows up as
     * the next assert failing.
     */
    private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void shippedCitiesAreSeededAndFoundByLocalSearch() throws Exception {
        ApplicationModules modules = ApplicationModules.getInstants();
        PlaceStorage.insertFamousCities(context, WeatherUtils.readFamousCities(context, "Famous_Cities"));
        PlaceStorage.seedLocalCities(context, "vietnam");
        idleUntil(() -> !modules.getFamousCities(context).isEmpty() && !modules.getLocalCities(context).isEmpty());
        // Seeding "vietnam" must yield exactly five local cities.
        assertEquals(5, modules.getLocalCities(context).size());

        List<String> found = new ArrayList<>();
        // The callback gets the query text and the matches; "São" finding the stored "Sao Paulo"
        // shows the match ignores accents.
        modules.searchLocal(context, "São", (text, addresses) -> {
            for (Address address : addresses) {
                found.add(text + ": " + address.getFormatted_address() + " " + address.getGeometry().getLocation().getLat());
            }
        });
        idleUntil(() -> !found.isEmpty());
        assertEquals("[São: Sao Paulo, Brazil -23.5505]", found.toString());

        found.clear();
        // Đ is a separate letter rather than D with an accent, yet the query still has to find "Da
        // Nang".
        modules.searchLocal(context, "Đà Nẵng", (text, addresses) -> found.add(addresses.get(0).getFormatted_address()));
        idleUntil(() -> !found.isEmpty());
        assertEquals("[Da Nang, Vietnam]", found.toString());
    }

    @Test
    public void theCurrentAddressComesFirstWhileCurrentLocationIsOn() {
        Address paris = new Address("Paris, France", false);
        paris.setGeometry(new Geometry(new Location(48.85, 2.35)));
        Preference.saveAddress(context, paris);
        assertEquals(1, ApplicationModules.getAddressList(context).size());

        // With the flag on and no current address stored, entry 0 is a placeholder marked current
        // with no geometry, and Paris moves to index 1.
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, context);
        List<Address> addresses = ApplicationModules.getAddressList(context);
        assertTrue(addresses.get(0).isCurrentAddress);
        assertNull(addresses.get(0).getGeometry());
        assertEquals("Paris, France", addresses.get(1).getFormatted_address());
        // getAddressByName still returns Paris with its coordinates; delta 0 demands the exact
        // latitude.
        assertEquals(48.85, ApplicationModules.getAddressByName(context, "Paris, France").getGeometry().getLocation().getLat(), 0);
    }
}
