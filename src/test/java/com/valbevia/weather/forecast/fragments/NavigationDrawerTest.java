/*
 * Exercises the main activity's navigation drawer, using app data prepared by
 * BaseWidgetProviderTest.setUpApp and a shadowed AppWidgetManager. Each test starts the activity
 * with a list of places, lets it settle, then clicks drawer rows by view id. It checks what
 * follows: started activities and their request codes, stored preferences, services, alarms, jobs,
 * toasts, dialogs, widget broadcasts and the reposted notification. Settings changed elsewhere
 * must flow back into the toggles on resume and on the app's unlock broadcast. The language test
 * needs the server named by weather.server and rebuilds the activity from the restart intent it
 * records.
 */
package com.valbevia.weather.forecast.fragments;

import static com.valbevia.weather.forecast.TestHelpers.idle;
import static com.valbevia.weather.forecast.TestHelpers.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.JobIntentService;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.utility.SharedPreference;
import com.valbevia.weather.forecast.MainActivity;
import com.valbevia.weather.forecast.R;
import com.valbevia.weather.forecast.activities.MyLocationActivity;
import com.valbevia.weather.forecast.database.PreferenceHelper;
import com.valbevia.weather.forecast.formatting.CountryList;
import com.valbevia.weather.forecast.formatting.LocaleHelper;
import com.valbevia.weather.forecast.formatting.WeatherUtils;
import com.valbevia.weather.forecast.models.WindSpeed;
import com.valbevia.weather.forecast.news.WeatherNewsHelper;
import com.valbevia.weather.forecast.radar.RadarActivity;
import com.valbevia.weather.forecast.service.NotificationService;
import com.valbevia.weather.forecast.service.ServiceLockScreen;
import com.valbevia.weather.forecast.widget_guide.AppWidgetsGuideActivity;
import com.valbevia.weather.forecast.widgets.base.BaseWidgetProviderTest;
import com.valbevia.weather.forecast.widgets.transparent.WidgetTransparentProvider_4x1;
import com.valbevia.weather.forecast.widgets.transparent.WidgetTransparentProvider_4x2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

/** The drawer of the main screen: its rows, its toggles, the unit settings and the language. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BaseWidgetProviderTest.OneAppWidgetManager.class)
public class NavigationDrawerTest {
    /**
     * The test application; preferences, services and broadcasts checked through it are the same
     * ones the activity uses.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so a test can pause and resume the running activity.
     */
    private ActivityController<MainActivity> controller;

    private MainActivity start(String... places) throws InterruptedException {
        // Prepares the app for the named places, stamped with the current time, before the
        // activity is built.
        BaseWidgetProviderTest.setUpApp(app, System.currentTimeMillis(), places);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        ViewPager pager = main.findViewById(R.id.pager);
        runUntil(() -> pager.getAdapter() != null);
        idle(3000);
        // Activities recorded during startup are cleared, so later checks see only those that the
        // test's clicks start.
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    private static View row(MainActivity main, int id) {
        // Rows live in the drawer fragment's own view, not in the activity's content.
        return main.navigationDrawer.getView().findViewById(id);
    }

    private static Intent clickForIntent(MainActivity main, int id) throws InterruptedException {
        shadowOf(main).clearNextStartedActivities();
        row(main, id).performClick();
        // The start may come only after background work, such as the more-apps lookup, so the
        // helper polls until one is recorded.
        runUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void eachRowOpensItsPageOrScreen() throws Exception {
        MainActivity main = start("Tokyo, Japan", "Paris, France");
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Opened without animation so the open state holds at once.
        drawer.openDrawer(GravityCompat.START, false);
        idle(100);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // The drawer toggle hears the drawer: the first opening is remembered.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("navigation_drawer_learned", false));

        ViewPager pager = main.findViewById(R.id.pager);
        pager.setCurrentItem(0);
        row(main, R.id.llHome).performClick();
        idle(1000);
        // Home returns the pager to item 1, the page of the first place.
        assertEquals(1, pager.getCurrentItem());

        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        row(main, R.id.llLocation).performClick(); // offline: only the network dialog, the drawer stays free
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START));
        shadowOf(network).setActiveNetworkInfo(online);
        row(main, R.id.llLocation).performClick();
        ShadowActivity.IntentForResult locations = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MyLocationActivity.class.getName(), locations.intent.getComponent().getClassName());
        // The places screen is started for a result with request code 110, and the drawer is
        // locked closed while it is open.
        assertEquals(110, locations.requestCode);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));

        // Radar is offered below Oreo only; its row opens the radar of the page shown.
        assertEquals(View.GONE, row(main, R.id.llWeatherRadar).getVisibility());
        // Item 2 is Paris, the second place given to start. The hidden radar row still runs its
        // listener on performClick, and the radar intent carries that page's name.
        pager.setCurrentItem(2);
        row(main, R.id.llWeatherRadar).performClick();
        ShadowActivity.IntentForResult radar = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(RadarActivity.class.getName(), radar.intent.getComponent().getClassName());
        assertEquals("Paris, France", radar.intent.getStringExtra("ADDRESS_NAME"));

        assertEquals(AppWidgetsGuideActivity.class.getName(),
                clickForIntent(main, R.id.ll_weather_widgets).getComponent().getClassName());
        // Share goes through a chooser whose wrapped EXTRA_INTENT holds the ACTION_SEND with this
        // package's store link.
        Intent share = clickForIntent(main, R.id.llShare).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(), share.getStringExtra(Intent.EXTRA_TEXT));
        // Rate opens the market scheme details of this package.
        assertEquals("market://details?id=" + app.getPackageName(), clickForIntent(main, R.id.llRate).getDataString());
        Intent report = clickForIntent(main, R.id.ll_report_problem);
        assertEquals(Intent.ACTION_SENDTO, report.getAction());
        // Report opens an ACTION_SENDTO on a bare mailto scheme, which leaves the recipient to the
        // mail app.
        assertEquals("mailto:", report.getDataString());
        // More apps asks MoreAppsFetcher first; nothing named (no JSON answer), so the developer's page.
        assertEquals("https://play.google.com/store/apps/developer?id=Example+Studio",
                clickForIntent(main, R.id.llMoreApp).getDataString());
        assertEquals(View.VISIBLE, row(main, R.id.rl_get_full_version).getVisibility());
        // The full-version row is shown and links to this package name with a .pro suffix.
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName() + ".pro",
                clickForIntent(main, R.id.ll_get_full_version).getDataString());

        // The auto-start info icon opens a MaterialDialog whose content is the explanation string.
        row(main, R.id.iv_auto_start_description).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(app.getString(R.string.lbl_enable_auto_start_content),
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
    }

    @Test
    public void togglesAreStoredActedOnAndReadBack() throws Exception {
        // A 4x1 transparent widget is installed and placed, so the dark-background broadcast has
        // an id to carry.
        BaseWidgetProviderTest.install(app, WidgetTransparentProvider_4x1.class);
        int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetTransparentProvider_4x1.class, R.layout.view_widget_transparent_4x1);
        ShadowSettings.setCanDrawOverlays(true); // no news permission prompt on start
        MainActivity main = start("Tokyo, Japan");
        ToggleButton lock = (ToggleButton) row(main, R.id.tg_lock_screen);
        ToggleButton daily = (ToggleButton) row(main, R.id.tg_alarm);
        ToggleButton ongoing = (ToggleButton) row(main, R.id.tg_notifi_ongoing);
        ToggleButton news = (ToggleButton) row(main, R.id.tg_daily_weather_news);
        ToggleButton dark = (ToggleButton) row(main, R.id.tg_dark_background);

        // Lock screen: the overlay permission is asked for first; granted, the lock screen starts.
        ShadowSettings.setCanDrawOverlays(false);
        lock.performClick();
        ShadowActivity.IntentForResult permission = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, permission.intent.getAction());
        assertEquals(1102, permission.requestCode);
        assertFalse(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));
        ShadowSettings.setCanDrawOverlays(true);
        // The result code is 0, which is RESULT_CANCELED, yet the lock screen turns on. On return
        // the permission itself is checked, and it is now granted.
        shadowOf(main).receiveResult(permission.intent, 0, null);
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));
        assertTrue(lock.isChecked());
        assertEquals(ServiceLockScreen.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Turning the lock screen off goes through a confirm dialog; its positive button stores
        // false and stops the service.
        lock.performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertFalse(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));
        assertEquals(ServiceLockScreen.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // With the permission still granted, turning it on again starts the service at once and
        // shows a toast.
        lock.performClick();
        assertEquals(ServiceLockScreen.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(app.getString(R.string.msg_lock_screen_on), ShadowToast.getTextOfLatestToast());

        // Daily and ongoing notification: their alarms are set.
        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        daily.performClick();
        assertEquals("true", PreferenceHelper.getStringKey("KEY_NOTIFICATION", app));
        // The daily switch stores the string "true" and schedules a repeating alarm with a one-day
        // interval.
        assertEquals(AlarmManager.INTERVAL_DAY, shadowOf(alarms).getNextScheduledAlarm().getIntervalMs());
        ongoing.performClick();
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", app));
        // The ongoing switch adds an alarm every fifteen minutes. anyMatch is used because the
        // daily alarm is scheduled too.
        assertTrue(shadowOf(alarms).getScheduledAlarms().stream().anyMatch(a -> a.getIntervalMs() == AlarmManager.INTERVAL_FIFTEEN_MINUTES));
        // Notifications blocked: only a hint, nothing stored.
        shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        daily.performClick();
        assertEquals(app.getString(R.string.txt_enable_notification), ShadowToast.getTextOfLatestToast());
        // Still "true": with notifications blocked, this click would have switched it off, but
        // nothing was written.
        assertEquals("true", PreferenceHelper.getStringKey("KEY_NOTIFICATION", app));
        shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(true);

        // Weather news: turning it off asks first; turning it on asks for the overlay permission it needs.
        assertTrue(news.isChecked());
        news.performClick();
        assertTrue(news.isChecked());
        MaterialDialog turnOff = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.lbl_confirm_turn_off_weather_news), turnOff.getContentView().getText().toString());
        // The dialog's negative action is the one that turns news off.
        turnOff.getActionButton(DialogAction.NEGATIVE).performClick();
        assertFalse(news.isChecked());
        assertFalse(WeatherNewsHelper.isWeatherNewsEnabled(app));
        ShadowSettings.setCanDrawOverlays(false);
        // With overlays denied, switching news on still stores it, and the dialog titled with
        // today's news is shown.
        news.performClick();
        assertTrue(WeatherNewsHelper.isWeatherNewsEnabled(app));
        assertEquals(app.getString(R.string.lbl_today_weather_news),
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());

        // Dark background: stored, the main screen darkens and the widgets are redrawn.
        shadowOf(app).clearBroadcastIntents();
        dark.performClick();
        assertTrue(SharedPreference.getBoolean(app, "KEY_DARK_BACKGROUND_ENABLE", false));
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_dark_background).getVisibility());
        Intent update = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(i.getAction())).findFirst().get();
        // The update broadcast carries the id of the widget placed at the start.
        assertEquals(widget, update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)[0]);

        // Changed elsewhere (the lock screen's settings, the app's settings): read back on resume ...
        PreferenceHelper.saveStringSPR("KEY_NOTIFICATION_ONGOING", "false", app);
        SharedPreference.setBoolean(app, "KEY_DARK_BACKGROUND_ENABLE", false);
        WeatherNewsHelper.setWeatherNewsEnabled(app, false);
        // Pausing and resuming runs onResume, which reads the stored values back into the toggles.
        controller.pause().resume();
        assertFalse(ongoing.isChecked());
        assertFalse(dark.isChecked());
        assertFalse(news.isChecked());
        // ... and on the unlock broadcast, quietly (no stop dialog).
        Dialog before = ShadowDialog.getLatestDialog();
        PreferenceHelper.saveStringSPR("KEY_LOCK_SCREEN", "false", app);
        PreferenceHelper.saveStringSPR("KEY_NOTIFICATION", "false", app);
        // The unlock action is broadcast through the application. An unchanged latest dialog
        // proves the lock toggle went off without its confirm step.
        app.sendBroadcast(new Intent("com.valbevia.weather.forecast.unlock"));
        idle(100);
        assertFalse(lock.isChecked());
        assertFalse(daily.isChecked());
        assertEquals(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void unitSettingsAreSavedAndShownOnThePageTheWidgetsAndTheNotification() throws Exception {
        // JobIntentService keeps work enqueuers in a static map keyed by component. Clearing it by
        // reflection stops an enqueuer from an earlier test in the same JVM from being reused.
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
        BaseWidgetProviderTest.install(app, WidgetTransparentProvider_4x2.class);
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        int widget = shadowOf(widgets).createWidget(WidgetTransparentProvider_4x2.class, R.layout.view_widget_transparent_4x2);
        // The ongoing notification is switched on before start, so its job is part of what the
        // unit change updates.
        PreferenceHelper.saveStringSPR("KEY_NOTIFICATION_ONGOING", "true", app);
        MainActivity main = start("Tokyo, Japan");
        View page = null;
        // The page to check is the one whose temperature reads 20, the Celsius value before any
        // change.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof HomeFragment && fragment.getView() != null
                    && "20".equals(text(fragment.getView(), R.id.tvTemperature))) {
                page = fragment.getView();
            }
        }
        assertEquals("C", text(page, R.id.tvTypeTemperature));
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // All jobs are cancelled, so a pending job 121 afterwards must have been scheduled by
        // Done.
        jobs.cancelAll();

        row(main, R.id.ll_unit_settings).performClick();
        // The dialog appears after a delay: it is absent after 490 ms and present by 510 ms.
        idle(490);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("dialog"));
        idle(20);
        View units = ((UnitSettingsDialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog")).getView();
        assertEquals("Precipitation", text(units, R.id.tv_precipitation));
        // Each toggle click flips one switch: temperature to Fahrenheit and the clock to 12-hour.
        units.findViewById(R.id.tg_temperature).performClick();
        units.findViewById(R.id.tg_time_format).performClick();
        // List position 2 stores dateFormats[1]. The other pickers follow their lists directly: 0
        // is mph, 1 is inHg and 1 is in.
        pick(units, R.id.rl_date_format, 2);
        pick(units, R.id.rl_distance_format, 0);
        pick(units, R.id.rl_pressure_format, 1);
        pick(units, R.id.rl_precipitation_format, 1);
        // The wind row already shows the label of the picked unit.
        assertEquals(WeatherUtils.getWindSpeedLabel(app, WindSpeed.Mph), text(units, R.id.tv_distance_format));
        controller.pause().resume(); // the screen off and on again before Done: the choices stay
        // Done saves the choices and dismisses the dialog.
        units.findViewById(R.id.btn_done).performClick();
        idle(100);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("dialog"));

        assertEquals("true", PreferenceHelper.getStringKey("KEY_TEMPERATURE", app));
        assertEquals("true", PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", app));
        assertEquals(CountryList.dateFormats[1], SharedPreference.getString(app, "DATE_FORMAT", ""));
        assertEquals("Mph", SharedPreference.getString(app, "WIND_SPEED_UNIT", ""));
        assertEquals("inHg", SharedPreference.getString(app, "PRESSURE_UNIT", ""));
        assertEquals("in", SharedPreference.getString(app, "PRECIPITATION_UNIT", ""));
        // The page, ...
        assertEquals("68", text(page, R.id.tvTemperature));
        assertEquals("F", text(page, R.id.tvTypeTemperature));
        assertTrue(text(page, R.id.tvWind).endsWith(" mph"));
        assertTrue(text(page, R.id.tvPressure).endsWith(" inHg"));
        assertTrue(text(page, R.id.tvPrecipitation).endsWith(" in"));
        // ... the widgets ...
        assertEquals("68", text(shadowOf(widgets).getViewFor(widget), R.id.tv_temp));
        assertTrue(text(shadowOf(widgets).getViewFor(widget), R.id.tv_wind).endsWith(" mph"));
        // ... and the ongoing notification, reposted with the saved units.
        assertNotNull(jobs.getPendingJob(121));
        NotificationService service = Robolectric.setupService(NotificationService.class);
        Method handleWork = NotificationService.class.getDeclaredMethod("onHandleWork", Intent.class);
        handleWork.setAccessible(true);
        // onHandleWork is protected, and JobIntentService runs it off the main thread. So it is
        // invoked by reflection on a thread of its own, and runUntil waits for that thread to end.
        Thread worker = new Thread(() -> {
            try {
                handleWork.invoke(service, new Intent());
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        });
        worker.start();
        runUntil(() -> !worker.isAlive());
        idle(2000);
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1122);
        // The notification's RemoteViews are applied into a throwaway FrameLayout to read their
        // text: the temperature in the saved unit with the summary in brackets.
        assertEquals("68°F (Rain)", text(notification.contentView.apply(app, new FrameLayout(app)), R.id.tv_temperature));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Opens a unit picker from its row and taps the entry at position. */
    private static void pick(View units, int rowId, int position) {
        units.findViewById(rowId).performClick();
        MaterialDialog list = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The list needs a layout pass before its view holders exist.
        idle(100);
        list.getRecyclerView().findViewHolderForAdapterPosition(position).itemView.performClick();
        // Tapping an entry also closes the picker.
        assertFalse(list.isShowing());
    }

    @Test
    public void theLanguageListStartsWithTheCountrysLanguageAndAChoiceRestartsTheApp() throws Exception {
        // The configured server is kept so the property can be pointed elsewhere and restored
        // mid-test.
        String server = System.getProperty("weather.server", "");
        assumeFalse(server.isEmpty());
        MainActivity main = start("Tokyo, Japan");
        TelephonyManager telephony = (TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM's country, then the network's, then the country of the IP (cached), else US.
        shadowOf(telephony).setSimCountryIso("fr");
        assertEquals("Auto, English, Français", firstLanguages(main));
        shadowOf(telephony).setSimCountryIso("");
        shadowOf(telephony).setNetworkCountryIso("IT");
        assertEquals("Auto, English, Italiano", firstLanguages(main));
        shadowOf(telephony).setNetworkCountryIso("");
        SharedPreference.setString(app, "KEY_COUNTRY_CODE_BY_IP", "");
        // With the property pointed at an unreachable local port, the IP lookup fails. The list
        // falls back to US and nothing is cached.
        System.setProperty("weather.server", "http://127.0.0.1:1");
        assertEquals("Auto, English, Deutsch", firstLanguages(main)); // US: English, then all sorted
        assertEquals("", SharedPreference.getString(app, "KEY_COUNTRY_CODE_BY_IP", ""));
        // The property is restored so later lookups, and any test that reads it, reach the real
        // server again.
        System.setProperty("weather.server", server);
        assertEquals("Auto, English, Deutsch", firstLanguages(main));
        // With the server back, the lookup answers US and caches it.
        assertEquals("US", SharedPreference.getString(app, "KEY_COUNTRY_CODE_BY_IP", ""));
        // A cached country is used without asking again, so BR puts Brazilian Portuguese third.
        SharedPreference.setString(app, "KEY_COUNTRY_CODE_BY_IP", "BR");
        assertEquals("Auto, English, Português (Brasil)", firstLanguages(main));

        MaterialDialog languages = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(0, languages.getSelectedIndex()); // Auto
        // Index 2 is Português (Brasil), stored as the tag pt-BR.
        languages.setSelectedIndex(2);
        languages.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("pt-BR", LocaleHelper.getLanguage(app));
        assertEquals(app.getString(R.string.msg_restart_to_change_config),
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
        // The restart comes about three seconds later: none by 2.9 s, one by 3.1 s.
        idle(2900);
        assertNull(shadowOf(app).getNextStartedActivity());
        idle(200);
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // NEW_TASK and CLEAR_TASK are both set, so the old task is replaced by the new activity.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        // Building an activity from the restart intent applies the saved language to that
        // activity's resources only.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertEquals("pt", LocaleHelper.currentLocale(restarted.getResources()).getLanguage());
        assertEquals("en", LocaleHelper.currentLocale(app.getResources()).getLanguage()); // the shared resources are left as they are

        // Auto again: the app restarts in the system's language.
        idle(3000);
        // The list is reopened from the restarted activity; index 0 is Auto.
        firstLanguages(restarted);
        languages = (MaterialDialog) ShadowDialog.getLatestDialog();
        languages.setSelectedIndex(0);
        languages.getActionButton(DialogAction.POSITIVE).performClick();
        idle(3100);
        // The app restarts again after the delay, and the new activity uses the system language,
        // which is English here.
        restarted = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals("en", LocaleHelper.currentLocale(restarted.getResources()).getLanguage());
    }

    /** Opens the languages row and returns the first three entries of the list it shows. */
    private String firstLanguages(MainActivity main) throws InterruptedException {
        // The previous dialog is kept so the wait ends only once a new one is shown; the list may
        // first need the country lookup.
        Dialog before = ShadowDialog.getLatestDialog();
        row(main, R.id.ll_languages_settings).performClick();
        runUntil(() -> ShadowDialog.getLatestDialog() != before);
        // The first three entries are Auto, English, then the language of the chosen country.
        return String.join(", ", ((MaterialDialog) ShadowDialog.getLatestDialog()).getItems().subList(0, 3));
    }
}
