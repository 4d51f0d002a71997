/*
 * Drives the ongoing and daily weather notifications end to end. Preferences and a cached forecast
 * come from BaseWidgetProviderTest.setUpApp. The notification job is queued, then run on a worker
 * thread while the main looper is advanced, and the posted notification's remote views are
 * inflated and read. The notification, job and alarm managers, all taken from the one application
 * context, hold the state each test inspects. Two tests need a forecast server named by the
 * weather.server property and are skipped without it.
 */
package com.valbevia.weather.forecast.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.JobIntentService;
import android.view.View;
import android.widget.FrameLayout;

import com.valbevia.weather.forecast.R;
import com.valbevia.weather.forecast.database.ApplicationModules;
import com.valbevia.weather.forecast.database.Preference;
import com.valbevia.weather.forecast.database.PreferenceHelper;
import com.valbevia.weather.forecast.formatting.NotificationHelper;
import com.valbevia.weather.forecast.formatting.WeatherUtils;
import com.valbevia.weather.forecast.models.Location.Address;
import com.valbevia.weather.forecast.models.weather.WeatherEntity;
import com.valbevia.weather.forecast.receiver.AlarmOngoingNotification;
import com.valbevia.weather.forecast.widgets.base.BaseWidgetProviderTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    private final JobScheduler jobs = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    /**
     * Wrapping the alarm manager in its shadow lets tests read scheduled alarms, their intervals
     * and their pending intents.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

    /** JobIntentService keeps its enqueuers (with the job scheduler of the first test's app) in a static map. */
    @Before
    public void setUp() throws Exception {
        // Clearing the map makes the next enqueue build a fresh enqueuer bound to this test's
        // JobScheduler; otherwise the job would land in an earlier test's scheduler and
        // getPendingJob would find nothing.
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
    }

    /** Runs the queued notification job as the job scheduler would, the main looper turning meanwhile. */
    private Notification runOngoingJob() throws InterruptedException {
        // The job must already be queued; cancelling every job afterwards means a later
        // getPendingJob check sees only jobs queued after this run.
        assertNotNull(jobs.getPendingJob(121));
        jobs.cancelAll();
        NotificationService service = Robolectric.setupService(NotificationService.class);
        // onHandleWork runs off the main thread, as under the job scheduler, so anything it posts
        // to the main thread is run by the loop below.
        Thread worker = new Thread(() -> service.onHandleWork(new Intent()));
        worker.start();
        // At most 300 rounds: each advances the main looper's clock by 100 ms and gives the worker
        // 30 ms of real time, so a hung job ends the loop after about 9 s real and 30 s simulated.
        for (int i = 0; i < 300 && worker.isAlive(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(30);
        }
        // Fails if the job was still running when the loop gave up.
        assertFalse(worker.isAlive());
        // Two more simulated seconds let delayed main-thread posts from the finished job run
        // before the notification is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Null when the job posted no notification under this id, which the later tests use to
        // show the notification is gone.
        return shadowOf(notifications).getNotification(1122);
    }

    private View show(Notification notification) {
        // Inflating the RemoteViews into a throwaway parent gives real views whose texts and
        // visibilities can be checked.
        return notification.contentView.apply(context, new FrameLayout(context));
    }

    @Test
    public void theOngoingNotificationShowsTheCachedWeatherAndRefreshesByButtonAndAlarm() throws Exception {
        // A forecast one minute old counts as current, so the job shows it without fetching.
        BaseWidgetProviderTest.setUpApp(context, System.currentTimeMillis() - 60000, "Tokyo, Japan");
        PreferenceHelper.saveStringSPR("KEY_NOTIFICATION_ONGOING", "true", context);
        NotificationHelper.enableOngoingNotification(context);
        // Taking the time before the job lets the check below accept either minute if the clock
        // turns over while the job runs.
        String before = new SimpleDateFormat("HH:mm").format(new Date());

        Notification notification = runOngoingJob();
        View view = show(notification);
        String time = BaseWidgetProviderTest.text(view, R.id.tv_time_system);
        assertTrue(time.equals(before) || time.equals(new SimpleDateFormat("HH:mm").format(new Date())));
        // The cached 68 °F shown in °C: (68 − 32) × 5 / 9 = 20.
        assertEquals("20°C (Rain)", BaseWidgetProviderTest.text(view, R.id.tv_temperature));
        assertEquals("Tokyo, Japan", BaseWidgetProviderTest.text(view, R.id.tv_address_name));
        assertEquals(R.drawable.temp_image_c, notification.getSmallIcon().getResId());
        // The icon level follows the shown temperature, 20 here.
        assertEquals(20, notification.iconLevel);
        assertEquals(View.VISIBLE, view.findViewById(R.id.iv_refresh_notification).getVisibility());
        assertEquals(View.INVISIBLE, view.findViewById(R.id.iv_refresh_notification_animation).getVisibility());

        // The refresh button reaches ClockReceiver, which queues the job again.
        BaseWidgetProviderTest.click(view.findViewById(R.id.iv_refresh_notification));
        // Below freezing in °F: the icon level is moved past the positive range.
        WeatherEntity cold = WeatherUtils.parseWeather("{\"timezone\":\"Asia/Tokyo\",\"offset\":\"9\",\"hourly\":{\"data\":[]},"
                + "\"currently\":{\"summary\":\"Snow\",\"icon\":\"snow\",\"temperature\":-5.2}}");
        // A fresh update time, so the new cached value is shown rather than refetched.
        cold.setUpdatedTime(System.currentTimeMillis());
        ApplicationModules.getInstants().saveWeatherData(context, "Tokyo, Japan", cold);
        // "true" switches the unit to °F; setUpApp stored "false".
        PreferenceHelper.saveStringSPR("KEY_TEMPERATURE", "true", context);
        notification = runOngoingJob();
        // −5.2 °F rounds to −5.
        assertEquals("-5°F (Snow)", BaseWidgetProviderTest.text(show(notification), R.id.tv_temperature));
        assertEquals(R.drawable.temp_image_f, notification.getSmallIcon().getResId());
        assertEquals(145, notification.iconLevel);

        // Every 15 minutes the alarm reaches AlarmOngoingNotification, which queues the job.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The alarm repeats every fifteen minutes and targets the AlarmOngoingNotification
        // receiver.
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm.getIntervalMs());
        assertEquals(AlarmOngoingNotification.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // Sending the pending intent and idling the looper delivers the broadcast as the alarm
        // would.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // runOngoingJob cancelled the job the button queued, so a pending job here can only come
        // from the alarm.
        assertNotNull(jobs.getPendingJob(121));

        // Disabling removes the posted notification and cancels the repeating alarm.
        NotificationHelper.disableOngoingNotification(context);
        assertNull(shadowOf(notifications).getNotification(1122));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void aStaleForecastIsFetchedAndWithoutAddressOrTurnedOffTheNotificationGoes() throws Exception {
        // Skipped unless the weather.server property names a server, since this test fetches a
        // forecast.
        assumeFalse(System.getProperty("weather.server", "").isEmpty());
        // Two hours old, so the job fetches a new forecast.
        BaseWidgetProviderTest.setUpApp(context, System.currentTimeMillis() - 2 * 3600000L, "Tokyo, Japan");
        PreferenceHelper.saveStringSPR("KEY_NOTIFICATION_ONGOING", "true", context);
        NotificationService.start(context, new Intent());
        Notification notification = runOngoingJob();
        WeatherEntity weather = ApplicationModules.getInstants().getWeatherData(context, "Tokyo, Japan");
        // The stored forecast was updated within the last minute, so it was fetched during the
        // job.
        assertEquals(0, System.currentTimeMillis() - weather.getUpdatedTime(), 60000);
        // The fetched temperature is in °F; the notification shows °C, as setUpApp chose.
        long celsius = Math.round(WeatherUtils.fahrenheitToCelsius(weather.getCurrently().getTemperature()));
        assertTrue(BaseWidgetProviderTest.text(show(notification), R.id.tv_temperature).startsWith(celsius + "°C ("));
        // Below zero the level is 60 minus the temperature, e.g. −3 °C gives 63; at or above zero
        // it is the temperature itself, e.g. 20.
        assertEquals(celsius < 0 ? 60 - celsius : celsius, notification.iconLevel);

        // With no saved address the job leaves no notification.
        Preference.saveAddressList(context, new ArrayList<Address>());
        NotificationService.start(context, new Intent());
        assertNull(runOngoingJob());

        // With addresses and a current forecast restored, the notification comes back.
        BaseWidgetProviderTest.setUpApp(context, System.currentTimeMillis(), "Tokyo, Japan");
        NotificationService.start(context, new Intent());
        assertNotNull(runOngoingJob());
        // With the setting off the job removes it again.
        PreferenceHelper.saveStringSPR("KEY_NOTIFICATION_ONGOING", "false", context);
        NotificationService.start(context, new Intent());
        assertNull(runOngoingJob());
    }

    @Test
    public void theDailyNotificationComesAtItsHourOncePerDay() {
        TimeZone zone = TimeZone.getDefault();
        try {
            // A zone where it is now 07:02.
            int minutes = (int) ((7 * 60 + 2 - System.currentTimeMillis() / 60000 % 1440 + 1440 + 720) % 1440) - 720;
            TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60)));
            BaseWidgetProviderTest.setUpApp(context, System.currentTimeMillis() - 60000, "Tokyo, Japan");
            NotificationHelper.enableDailyNotification(context);
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
            // 07:02 is past 07:00, so the next trigger is 07:00 tomorrow: now truncated to the
            // minute, minus two minutes, plus a day, with two minutes' slack for the truncation.
            assertEquals(System.currentTimeMillis() / 60000 * 60000 - 120000 + AlarmManager.INTERVAL_DAY, alarm.getTriggerAtMs(), 120000);
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
            // The saved intent is what the alarm would deliver to the service.
            Intent intent = shadowOf(alarm.operation).getSavedIntent();

            AlarmService service = Robolectric.setupService(AlarmService.class);
            // Asking for hour 8 while the local hour is 7 posts nothing.
            service.onHandleIntent(new Intent(intent).putExtra("HOUR_OF_DAY", 8));
            assertNull(shadowOf(notifications).getNotification(1100));
            // The alarm's own intent, at its hour, posts the daily notification.
            service.onHandleIntent(intent);
            Notification notification = shadowOf(notifications).getNotification(1100);
            assertEquals("Tokyo, Japan", shadowOf(notification).getContentTitle());
            assertEquals("20°C (Rain)", shadowOf(notification).getContentText());

            // After the notification is dismissed, a second run on the same day posts none.
            notifications.cancelAll();
            service.onHandleIntent(intent);
            assertNull(shadowOf(notifications).getNotification(1100));
        } finally {
            // Restoring the default zone keeps the offset from leaking into other tests.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void afterBootWhatIsTurnedOnIsSetUpAgain() {
        // With nothing turned on, boot queues no job and sets no alarm.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(jobs.getPendingJob(121));
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // With both notification settings on, boot queues the ongoing job, sets two alarms and
        // starts LocationService.
        PreferenceHelper.saveStringSPR("KEY_NOTIFICATION_ONGOING", "true", context);
        PreferenceHelper.saveStringSPR("KEY_NOTIFICATION", "true", context);
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(jobs.getPendingJob(121));
        assertEquals(2, alarms.getScheduledAlarms().size());
        assertEquals(LocationService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }
}
