/*
 * Checks that Robolectric starts the app with its own Application class, the one getInstance
 * returns, and that the app's own resources load, read back through the app_name string.
 */
package com.valbevia.weather.forecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseApplicationTest {

    @Test
    public void appStartsWithItsOwnManifestAndResources() {
        assertSame(BaseApplication.getInstance(), RuntimeEnvironment.getApplication());
        assertEquals("Weather Forecast", RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }
}
