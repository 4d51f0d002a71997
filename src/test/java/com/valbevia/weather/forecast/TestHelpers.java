package com.valbevia.weather.forecast;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valbevia.weather.forecast.models.Location.Address;
import com.valbevia.weather.forecast.models.Location.Geometry;
import com.valbevia.weather.forecast.models.Location.Location;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What several tests share: turning the paused main looper, and a saved place. */
public final class TestHelpers {
    private TestHelpers() {
    }

    public static void idle(long ms) {
        // Advances the paused main looper's clock by ms and runs everything due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Turns the main looper (up to 30 s of its time) while network threads answer, until done. */
    public static void runUntil(BooleanSupplier done) throws InterruptedException {
        // 300 rounds of 100 ms give at most 30 s of looper time. The real 20 ms sleep lets network
        // threads post their answers.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            idle(100);
            Thread.sleep(20);
        }
        // Fails the test if the condition never held.
        assertTrue(done.getAsBoolean());
    }

    public static Address place(String name, double lat, double lng) {
        Address address = new Address(name, false);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        return address;
    }
}
