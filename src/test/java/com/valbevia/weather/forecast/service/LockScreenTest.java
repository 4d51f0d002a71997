/*
 * Tests the lock-screen overlay that `ServiceLockScreen` adds to the window manager. Each test
 * starts from preferences with the lock screen remembered, Celsius, a 24-hour clock, notifications
 * on, two saved addresses and fresh Paris weather read from a test resource. Service starts are
 * drained from the shadow application and handed to one service controller. `screenOff` marks the
 * screen off, broadcasts `ACTION_SCREEN_OFF` and delivers the resulting starts. `lockScreen` then
 * finds the overlay `ViewPager` among the window manager's views. The tests cover what the pages
 * show, unlocking, the settings dialog, and the cases where the lock screen stays away.
 */
package com.valbevia.weather.forecast.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.valbevia.weather.forecast.MainActivity;
import com.valbevia.weather.forecast.R;
import com.valbevia.weather.forecast.adapters.LockScreenAdapter;
import com.valbevia.weather.forecast.database.ApplicationModules;
import com.valbevia.weather.forecast.database.Preference;
import com.valbevia.weather.forecast.database.PreferenceHelper;
import com.valbevia.weather.forecast.formatting.WeatherUtils;
import com.valbevia.weather.forecast.models.Location.Address;
import com.valbevia.weather.forecast.models.weather.WeatherEntity;
import com.valbevia.weather.forecast.weather.WeatherConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LockScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created on the first start and then reused, so later starts reach the same service instance,
     * as on a device.
     */
    private ServiceController<ServiceLockScreen> service;

    @Before
    public void setUp() {
        // Lets the service add its overlay window.
        ShadowSettings.setCanDrawOverlays(true);
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", app);
        // "false" stands for Celsius here: the tests expect °C with it and plain °F values once it
        // is "true".
        PreferenceHelper.saveStringSPR("KEY_TEMPERATURE", "false", app);
        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "false", app);
        PreferenceHelper.saveStringSPR("KEY_NOTIFICATION", "true", app);
        ArrayList<Address> addresses = new ArrayList<>();
        for (String name : new String[]{"Paris, France", "Tokyo, Japan"}) {
            Address address = new Address();
            address.setFormatted_address(name);
            addresses.add(address);
        }
        Preference.saveAddressList(app, addresses);
        WeatherEntity weather = WeatherUtils.parseWeather(
                new Scanner(getClass().getResourceAsStream("/forecast_paris.json"), "UTF-8").useDelimiter("\\A").next());
        // Stamped with the current time before it is saved for "Paris, France", the first saved
        // address.
        weather.setUpdatedTime(System.currentTimeMillis());
        ApplicationModules.getInstants().saveWeatherData(app, "Paris, France", weather);
    }

    private static void idle() {
        // Five rounds of 100 ms advance the main looper by 500 ms, running posts delayed up to
        // that.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Each start of the lock-screen service reaches it, as Android would deliver it. */
    private void deliverStarts() {
        idle();
        // Drains every started-service intent; starts of other services are dropped.
        for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) {
            if (ServiceLockScreen.class.getName().equals(start.getComponent().getClassName())) {
                service = service == null ? Robolectric.buildService(ServiceLockScreen.class, start).create() : service;
                // Each start is delivered with flags 0 and start id 1.
                service.get().onStartCommand(start, 0, 1);
            }
        }
        idle();
    }

    private void screenOff() {
        // The power manager reports the screen off before the broadcast, so whatever receives it
        // sees a consistent state.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsScreenOn(false);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        deliverStarts();
    }

    private static ViewPager lockScreen() {
        WindowManager windows = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        // Searches the windows added through the window manager; null means no lock screen is
        // showing.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
            if (view instanceof ViewPager && ((ViewPager) view).getAdapter() instanceof LockScreenAdapter) {
                return (ViewPager) view;
            }
        }
        return null;
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static void touch(View view, int action, float x) {
        // A single-pointer event at `x`, halfway down the view, with no meta keys.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void screenEventsShowTheWeatherOfTheFirstLocationUntilUnlockedOrTurnedOff() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // The home button starts the service, but the overlay only appears once the screen goes
        // off.
        main.findViewById(R.id.ll_lock_home).performClick();
        deliverStarts();
        assertNull(lockScreen());
        screenOff();
        ViewPager pager = lockScreen();
        LockScreenAdapter adapter = (LockScreenAdapter) pager.getAdapter();
        // 50 °F now, today 41..59 °F, dew point 32 °F: in °C.
        assertEquals("Paris, France 10c 15 5", text(pager, R.id.tv_address_lock) + " " + text(pager, R.id.tv_temperature_lock)
                + text(pager, R.id.tv_type_temperate_lock) + " " + text(pager, R.id.tv_temperature_max_lock) + " " + text(pager, R.id.tv_temperature_min_lock));
        // The 24-hour clock gives two digits, a colon and two digits.
        assertTrue(text(pager, R.id.tv_time_hour_lock).matches("\\d\\d:\\d\\d"));
        assertTrue(((RecyclerView) pager.findViewById(R.id.rv_hour_weather)).getChildCount() > 0);
        // The detail page repeats the values without the unit; the dew point of 32 °F converts to
        // 0.
        assertEquals("Paris, France 10 15 5 0", text(pager, R.id.tv_name_lock) + " " + text(pager, R.id.tv_temperature_lock_details)
                + " " + text(pager, R.id.tv_temperature_max_lock_details) + " " + text(pager, R.id.tv_temperature_min_lock_details)
                + " " + text(pager, R.id.tvDewPoint));
        assertTrue(((RecyclerView) pager.findViewById(R.id.rv_day_lock_details)).getAdapter().getItemCount() > 0);
        assertTrue(((RecyclerView) pager.findViewById(R.id.rv_hour_lock_details)).getAdapter().getItemCount() > 0);

        View bar = pager.findViewById(R.id.iv_unlock);
        // Down at x = 1, then a move and a release at the bar's full width, counts as a full swipe
        // and removes the overlay.
        touch(bar, MotionEvent.ACTION_DOWN, 1);
        touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth());
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth());
        assertNull(lockScreen());
        // Gone with its pages: the unit and clock listeners no longer hold it.
        for (Class<?> cache : new Class<?>[]{WeatherConstants.AlertCache.class, WeatherConstants.ForecastCache.class,
                WeatherConstants.RadarCache.class}) {
            // Read through reflection from a static field, hence `get(null)`.
            Field listeners = cache.getDeclaredField("listeners");
            listeners.setAccessible(true);
            assertFalse(((List<?>) listeners.get(null)).contains(adapter));
        }

        // Switched to Fahrenheit, the next lock screen shows the stored values unconverted: 59 and
        // 41.
        PreferenceHelper.saveStringSPR("KEY_TEMPERATURE", "true", app);
        screenOff();
        pager = lockScreen();
        assertEquals("59 41", text(pager, R.id.tv_temperature_max_lock) + " " + text(pager, R.id.tv_temperature_min_lock));
        pager.findViewById(R.id.iv_setting_lock).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        ((ToggleButton) settings.findViewById(R.id.tg_lock_screen_menu)).setChecked(false);
        ((ToggleButton) settings.findViewById(R.id.tg_notifi_screen_menu)).setChecked(false);
        // With both toggles off, Done removes the overlay and stops the service, and
        // `MainActivity` then shows the unlocked icon with both of its toggles off.
        settings.findViewById(R.id.tvDoneLock).performClick();
        idle();
        assertNull(lockScreen());
        assertEquals(ServiceLockScreen.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("false false", PreferenceHelper.getStringKey("KEY_LOCK_SCREEN", app) + " " + PreferenceHelper.getStringKey("KEY_NOTIFICATION", app));
        assertEquals(R.drawable.ic_unlock_home, shadowOf(((ImageView) main.findViewById(R.id.iv_lock_home)).getDrawable()).getCreatedFromResId());
        assertFalse(((ToggleButton) main.findViewById(R.id.tg_lock_screen)).isChecked());
        assertFalse(((ToggleButton) main.findViewById(R.id.tg_alarm)).isChecked());

        // Once destroyed, the service no longer answers screen-off.
        service.destroy();
        screenOff();
        assertNull(lockScreen());
    }

    @Test
    public void theSettingOffOrACallKeepsTheLockScreenAway() throws Exception {
        // Started with no lock-screen setting stored, the service stops itself at screen-off and
        // adds no overlay.
        app.startService(new Intent(app, ServiceLockScreen.class));
        deliverStarts();
        screenOff();
        assertEquals(ServiceLockScreen.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(lockScreen());

        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, app);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Refused audio focus keeps the overlay away even with the setting on.
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        screenOff();
        assertNull(lockScreen());

        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        screenOff();
        assertNotNull(lockScreen());
        // A ringing phone together with a transient focus loss is treated as a call and stops the
        // service.
        audio.setMode(AudioManager.MODE_RINGTONE);
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        Intent stopped = null; // stopped from a thread of its own, 100 ms later
        // Polls up to 100 times at 50 ms, about 5 s, for the stop made on the service's own
        // thread.
        for (int i = 0; i < 100 && (stopped = shadowOf(app).getNextStoppedService()) == null; i++) {
            Thread.sleep(50);
        }
        assertEquals(ServiceLockScreen.class.getName(), stopped.getComponent().getClassName());
    }
}
