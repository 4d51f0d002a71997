/*
 * Tests the daily weather card that a screen-on broadcast can schedule as job 119 and that
 * GetDataNewsService then shows as a dialog over other apps. setUp stores Celsius and 24-hour
 * formats, saves Tokyo as the only place, grants the overlay permission, registers the screen
 * receiver and subscribes this test to EventBus. tearDown undoes the registrations and restores
 * the default time zone that atHour changes. screenOn sends the broadcast and reports whether the
 * job was queued; runJob calls the job's work method on its own thread and pumps the main looper
 * until the card appears or the work ends. Tests then read the card's texts, click its views and
 * check started activities, stopped services, posted events and that the service stopped itself.
 */
package com.valbevia.weather.forecast.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.valbevia.weather.forecast.BaseApplication;
import com.valbevia.weather.forecast.MainActivity;
import com.valbevia.weather.forecast.R;
import com.valbevia.weather.forecast.database.ApplicationModules;
import com.valbevia.weather.forecast.database.Preference;
import com.valbevia.weather.forecast.database.PreferenceHelper;
import com.valbevia.weather.forecast.formatting.JsonParser;
import com.valbevia.weather.forecast.models.Event;
import com.valbevia.weather.forecast.models.Location.Address;
import com.valbevia.weather.forecast.models.Location.Geometry;
import com.valbevia.weather.forecast.models.Location.Location;
import com.valbevia.weather.forecast.models.weather.WeatherEntity;
import com.valbevia.weather.forecast.service.LocationService;
import com.valbevia.weather.forecast.service.ServiceLockScreen;
import com.valbevia.weather.forecast.widgets.transparent.WidgetTransparentProvider_4x1;
import com.utility.SharedPreference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The fixed screen qualifier keeps layout sizes, and so the text-fit checks, the same on every
 * run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WeatherNewsTest {

    /** As on a device: an overlay window without the overlay permission is refused. */
    @Implements(className = "android.view.WindowManagerImpl", isInAndroidSdk = false)
    public static class OverlayWindows extends ShadowWindowManagerImpl {
        @Implementation
        @Override
        public void addView(View view, ViewGroup.LayoutParams params) {
            // Only overlay-type windows are checked, against the overlay setting that tests
            // control through ShadowSettings; other window types go to the default shadow
            // unchanged.
            if (((WindowManager.LayoutParams) params).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    && !Settings.canDrawOverlays(view.getContext())) {
                throw new WindowManager.BadTokenException("permission denied for window type 2038");
            }
            super.addView(view, params);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Default zone captured when the instance is built, so tearDown can undo atHour.
     */
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * Every Event posted on the default EventBus while this test is registered.
     */
    private final List<Event> events = new ArrayList<>();
    /**
     * Set by runJob so that awaitEnd can check that this service stopped itself.
     */
    private GetDataNewsService service;

    @Subscribe
    public void onEvent(Event event) {
        events.add(event);
    }

    @Before
    public void setUp() {
        // Celsius and 24-hour time, which the card texts in the cached-weather tests expect.
        PreferenceHelper.saveStringSPR("KEY_TEMPERATURE", "false", app);
        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "false", app);
        Address tokyo = new Address();
        tokyo.setFormatted_address("Tokyo, Japan");
        tokyo.setGeometry(new Geometry(new Location(35.6762, 139.6503)));
        // Tokyo is the only saved place, and its name is also the cache key that cacheTokyo writes
        // under.
        Preference.saveAddressList(app, new ArrayList<>(Collections.singletonList(tokyo)));
        ShadowSettings.setCanDrawOverlays(true);
        BaseApplication.activityPaused();
        // Registered so the ACTION_SCREEN_ON broadcasts that screenOn sends reach the receiver.
        WeatherNewsHelper.registerScreenReceiver(app);
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        WeatherNewsHelper.unregisterScreenReceiver(app);
        setZone(zone);
    }

    private static void setZone(TimeZone zone) {
        TimeZone.setDefault(zone);
        // Joda-Time keeps its own default zone, so both defaults are set to keep code on either
        // library in step.
        DateTimeZone.setDefault(DateTimeZone.forTimeZone(zone));
    }

    /** Moves the device clock's zone so that it is now about the given hour there. */
    private static void atHour(int hour) {
        // Whole hours since the epoch, modulo 24, give the current UTC hour.
        int utcHour = (int) (System.currentTimeMillis() / 3600000L % 24);
        // The offset is the wanted hour minus the UTC hour, mapped into -12..+11; adding 36 keeps
        // Java's remainder from going negative. Example: hour 3 at UTC 20 gives (3 − 20) % 24 =
        // −17, then (−17 + 36) % 24 − 12 = 7, so GMT+7, where it is 20 + 7 − 24 = 3 o'clock.
        setZone(TimeZone.getTimeZone(String.format(Locale.US, "GMT%+d", ((hour - utcHour) % 24 + 36) % 24 - 12)));
    }

    /** Screen-on; true when the news job was enqueued. */
    private boolean screenOn() {
        JobScheduler jobs = (JobScheduler) app.getSystemService(JobScheduler.class);
        // Clears jobs left by earlier calls, so the check below sees only a job that this
        // broadcast queued.
        jobs.cancelAll();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Delivers the broadcast to the registered receiver.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(jobs).getPendingJob(119) != null;
    }

    /** Runs the enqueued job as the job scheduler would, until it ends or its card shows. */
    private Thread runJob() throws InterruptedException {
        service = Robolectric.setupService(GetDataNewsService.class);
        // The work runs off the main thread because it stays running while the card is up; the
        // loop below pumps the main looper so the card's main-thread work can happen.
        Thread worker = new Thread(() -> service.onHandleWork(new Intent()));
        worker.start();
        // Stops after 200 rounds, once the work has ended, or once a dialog is showing. card() is
        // null until a dialog has been shown.
        for (int i = 0; i < 200 && worker.isAlive() && (card() == null || !card().isShowing()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        return worker;
    }

    private void awaitEnd(Thread worker) throws InterruptedException {
        // Gives the work about 2 s, 100 rounds of 20 ms, to finish after the card is closed.
        for (int i = 0; i < 100 && worker.isAlive(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertFalse(worker.isAlive());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    private static Dialog card() {
        // The last dialog shown in this test, or null if none was shown.
        return ShadowDialog.getLatestDialog();
    }

    /** The text shows whole: the card's content leaves its view the height that the text needs. */
    private static void assertFullyShown(int id) {
        TextView view = card().findViewById(id);
        // The laid-out text plus the padding must fit in the view's height; otherwise lines would
        // be cut off.
        assertTrue(view.getLayout().getHeight() + view.getTotalPaddingTop() + view.getTotalPaddingBottom() <= view.getHeight());
    }

    private static String text(int id) {
        return ((TextView) card().findViewById(id)).getText().toString();
    }

    private static void click(int id) {
        card().findViewById(id).performClick();
        // Runs the work that the click posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String tokyoNow(String pattern) {
        // Formatting now in Tokyo's zone matches the card, which shows the place's local date and
        // time whatever the device zone is.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        return format.format(new Date());
    }

    private void cacheTokyo(long updatedTime) {
        // Two days are cached: yesterday (now − 86400 s) at 99/0 and today at 77/50. The card
        // shows (77 − 32) × 5/9 = 25 C and 10 C, so it picks today's entry, not the first one.
        // Wind of 10 shows as 16 km/h, and bearing 90 shows as E. The chance 0.456 shows as 45%
        // under the snow type, while the icon stays rain.
        WeatherEntity weather = JsonParser.fromJson("{\"timezone\":\"Asia/Tokyo\",\"offset\":\"9\",\"currently\":{\"summary\":\"Rain\","
                + "\"icon\":\"rain\",\"temperature\":68,\"windSpeed\":10,\"windBearing\":90,\"precipType\":\"snow\",\"precipProbability\":\"0.456\"},"
                + "\"daily\":{\"data\":[{\"time\":" + (System.currentTimeMillis() / 1000 - 86400) + ",\"temperatureMax\":99,\"temperatureMin\":0},"
                + "{\"time\":" + System.currentTimeMillis() / 1000 + ",\"temperatureMax\":77,\"temperatureMin\":50}]}}", WeatherEntity.class);
        // The stamp sets how old the cache looks; every test here stores it as fresh.
        weather.setUpdatedTime(updatedTime);
        ApplicationModules.getInstants().saveWeatherData(app, "Tokyo, Japan", weather);
    }

    @Test
    public void onceADayAfterFiveScreenOnShowsTheCachedWeatherUntilGotIt() throws Exception {
        cacheTokyo(System.currentTimeMillis());
        // The card's date is formatted with this stored pattern.
        SharedPreference.setString(app, "DATE_FORMAT", "EEE, dd/MM/yyyy");
        atHour(12);
        assertFalse(screenOn()); // the first screen-on ever only notes the day
        // Backdates the last-shown day so that today counts as a new day for the card.
        SharedPreference.setString(app, "com.utilityFLAG_SHOW_WEATHER_NEWS", "01/01/2000");
        // At about 3 a.m. local time no job is queued; at noon one is, but only with the overlay
        // permission granted.
        atHour(3);
        assertFalse(screenOn());
        atHour(12);
        ShadowSettings.setCanDrawOverlays(false);
        assertFalse(screenOn());
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(screenOn());

        // runJob returns with the card up and the work still running, waiting for a button.
        Thread worker = runJob();
        assertTrue(card().isShowing());
        assertEquals("Tokyo, Japan", text(R.id.tv_address_name));
        assertEquals(tokyoNow("EEE, dd/MM/yyyy"), text(R.id.tvDate));
        assertEquals(tokyoNow("HH:mm"), text(R.id.tvHour));
        // No AM/PM marker in 24-hour format.
        assertEquals("", text(R.id.tvHourType));
        assertEquals(R.drawable.ic_weather_rain, shadowOf(((ImageView) card().findViewById(R.id.ivPrecipType)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.rain_widget_bg, shadowOf(((ImageView) card().findViewById(R.id.iv_background_weather_news)).getDrawable()).getCreatedFromResId());
        assertEquals("Rain", text(R.id.tvSummary));
        assertEquals("25 C / 10 C", text(R.id.tv_temp_max) + " " + text(R.id.tv_temp_max_unit) + " / " + text(R.id.tv_temp_min) + " " + text(R.id.tv_temp_min_unit));
        assertEquals("16 km/h, E", text(R.id.tvWind));
        assertEquals("(Snow) 45%", text(R.id.tv_rain_probability));
        // The turn-off row is visible, and the count of times it has been shown becomes 1.
        assertEquals(View.VISIBLE, card().findViewById(R.id.ll_turn_off_feature).getVisibility());
        // The settings link must show in full at this screen size.
        assertFullyShown(R.id.tv_link_app_settings);
        assertEquals(1, PreferenceHelper.getInt(app, "com.utilityCOUNT_TURN_OFF_DESCRIPTION", 0));
        assertFalse(screenOn()); // shown today

        click(R.id.btn_got_it);
        assertFalse(card().isShowing());
        // Got it closes the card without opening the app.
        assertNull(shadowOf(app).getNextStartedActivity());
        awaitEnd(worker);
    }

    @Test
    public void withoutACacheTheCardShowsAFreshFetchInFahrenheitAndMoreDetailsOpensTheApp() throws Exception {
        // With no cache, the job fetches Tokyo from the server, so a configured server is needed.
        assumeFalse(System.getProperty("weather.server", "").isEmpty());
        PreferenceHelper.saveStringSPR("KEY_TEMPERATURE", "true", app);
        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "true", app);
        // With the count at 10, the turn-off row is hidden, as checked below.
        PreferenceHelper.setInt(app, "com.utilityCOUNT_TURN_OFF_DESCRIPTION", 10);
        // Pretends the lock-screen service is running, so the test can check that More details
        // stops it.
        ActivityManager.RunningServiceInfo lockScreen = new ActivityManager.RunningServiceInfo();
        lockScreen.service = new ComponentName(app, ServiceLockScreen.class);
        shadowOf((ActivityManager) app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(lockScreen));

        Thread worker = runJob();
        WeatherEntity fetched = ApplicationModules.getInstants().getWeatherData(app, "Tokyo, Japan");
        // The fetched forecast was cached with an update time within a minute of now.
        assertEquals(System.currentTimeMillis(), fetched.getUpdatedTime(), 60000);
        assertEquals("Asia/Tokyo", fetched.getTimezone());
        // 12-hour time: hh:mm in one view and the AM/PM marker in another.
        assertEquals(tokyoNow("hh:mm") + tokyoNow("a"), text(R.id.tvHour) + text(R.id.tvHourType));
        assertEquals("F", text(R.id.tv_temp_max_unit));
        // Today's maximum from the fetched forecast, rounded to a whole number.
        assertEquals(String.valueOf(Math.round(fetched.getDaily().getData().get(0).getTemperatureMax())), text(R.id.tv_temp_max));
        assertEquals(View.GONE, card().findViewById(R.id.ll_turn_off_feature).getVisibility());
        assertFullyShown(R.id.btn_got_it);

        click(R.id.btn_more_details);
        assertEquals(ServiceLockScreen.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // On Android, starting an activity from outside an activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertFalse(card().isShowing());
        awaitEnd(worker);
    }

    @Test
    public void theBackgroundOpensTheAppOnTheSecondTapAndAppSettingsOpensItWithTheDrawer() throws Exception {
        cacheTokyo(System.currentTimeMillis());
        Thread worker = runJob();
        // The first tap on the background leaves the card up; the second closes it and opens
        // MainActivity.
        click(R.id.iv_background_weather_news);
        assertTrue(card().isShowing());
        click(R.id.iv_background_weather_news);
        assertFalse(card().isShowing());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        awaitEnd(worker);

        // A second run shows the card again from the same fresh cache, because runJob does not go
        // through the daily screen-on check.
        worker = runJob();
        assertTrue(text(R.id.tv_link_app_settings).endsWith("App settings"));
        click(R.id.tv_link_app_settings);
        assertFalse(card().isShowing());
        // The settings link opens the app with an OPEN_APP_SETTINGS extra and posts exactly one
        // OPEN_NAV_MENU event.
        assertTrue(shadowOf(app).getNextStartedActivity().hasExtra("OPEN_APP_SETTINGS"));
        assertEquals(Collections.singletonList(Event.OPEN_NAV_MENU), events);
        awaitEnd(worker);
    }

    @Test
    @Config(shadows = OverlayWindows.class)
    public void aCardTheOverlayIsRefusedForEndsTheJob() throws Exception {
        cacheTokyo(System.currentTimeMillis());
        ShadowSettings.setCanDrawOverlays(false);
        awaitEnd(runJob());
    }

    @Test
    public void aCardThatCannotBeFilledIsNeitherShownNorCounted() throws Exception {
        cacheTokyo(System.currentTimeMillis());
        WeatherEntity weather = ApplicationModules.getInstants().getWeatherData(app, "Tokyo, Japan");
        weather.getDaily().getData().clear(); // no day to take today's max and min from
        ApplicationModules.getInstants().saveWeatherData(app, "Tokyo, Japan", weather);
        awaitEnd(runJob());
        // No dialog was shown at all in this test.
        assertNull(card());
        // The turn-off count is raised only for a card that was shown.
        assertEquals(0, PreferenceHelper.getInt(app, "com.utilityCOUNT_TURN_OFF_DESCRIPTION", 0));
    }

    @Test
    public void screenOnRefreshesWidgetsAndLocationAtMostOnceAMinute() {
        // Installs one 4x1 transparent widget so a widget refresh has something to update.
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, WidgetTransparentProvider_4x1.class);
        shadowOf(AppWidgetManager.getInstance(app)).addInstalledProvider(info);
        shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetTransparentProvider_4x1.class, R.layout.view_widget_transparent_4x1);
        // Turns on current-location use, grants fine location and enables GPS, the state in which
        // a screen-on starts LocationService.
        PreferenceHelper.saveStringSPR("KEY_CURRENT_LOCATION", "true", app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // Two screen-ons with no clock change between them, well within one minute; screenOn's
        // result is not needed here.
        for (int i = 0; i < 2; i++) {
            screenOn();
        }
        int updates = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            updates += AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction()) ? 1 : 0;
        }
        // Only the first screen-on broadcast a widget update.
        assertEquals(1, updates);
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // LocationService was started only once, because the second screen-on came within the
        // minute.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
