/*
 * Checks that the preference helpers keep one value per key across forms. A switch saved as the
 * string "true" reads back as boolean true. A boolean saved as true reads back as the string
 * "true" and also through isLockScreenEnable. getBoolean returns the caller's default until
 * saveBoolean writes the key.
 */
package com.valbevia.weather.forecast.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceHelperTest {

    @Test
    public void aSwitchWrittenInOneFormReadsTheSameInTheOther() {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceHelper.saveStringSPR("KEY_NOTIFICATION", "true", context);
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION", context));

        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, context);
        assertEquals("true", PreferenceHelper.getStringKey("KEY_LOCK_SCREEN", context));
        assertTrue(PreferenceHelper.isLockScreenEnable(context));

        // The default true comes back here because nothing in this test has written the key yet;
        // Robolectric gives each test a fresh application and fresh preferences.
        assertTrue(PreferenceHelper.getBoolean(context, "KEY_FIRST_APP_INSTALLED", true));
        PreferenceHelper.saveBoolean(context, "KEY_FIRST_APP_INSTALLED", false);
        assertFalse(PreferenceHelper.getBoolean(context, "KEY_FIRST_APP_INSTALLED", true));
    }
}
