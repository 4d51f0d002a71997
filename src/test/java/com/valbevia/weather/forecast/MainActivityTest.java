/*
 * Drives MainActivity, and SettingActivity before it, through user flows under Robolectric; every
 * test is skipped by needsServer when no weather.server is given. The tests steer the real
 * activities through stored preferences, the shadow network, GPS, overlay and permission results.
 * They observe the activities through started intents, shown dialogs, view states and
 * MainActivity's log lines. Helpers find dialogs and views by their visible text, so each flow
 * reads as taps on labels. started() and startedFor() drain the shadow queues of started intents,
 * so each check sees only what happened since the one before.
 */
package com.valbevia.weather.forecast;

import static com.valbevia.weather.forecast.TestHelpers.idle;
import static com.valbevia.weather.forecast.TestHelpers.place;
import static com.valbevia.weather.forecast.TestHelpers.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.utility.SharedPreference;
import com.valbevia.weather.forecast.activities.SettingActivity;
import com.valbevia.weather.forecast.database.ApplicationModules;
import com.valbevia.weather.forecast.database.Preference;
import com.valbevia.weather.forecast.database.PreferenceHelper;
import com.valbevia.weather.forecast.models.Event;
import com.valbevia.weather.forecast.fragments.HomeFragment;
import com.valbevia.weather.forecast.models.Location.Address;
import com.valbevia.weather.forecast.news.WeatherNewsHelper;
import com.valbevia.weather.forecast.service.LocationService;
import com.valbevia.weather.forecast.service.ServiceLockScreen;
import com.valbevia.weather.forecast.weather.WeatherConstants;
import com.valbevia.weather.forecast.widget_guide.AppWidgetSettingActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;

import java.util.function.Supplier;
import java.util.stream.Collectors;

/** The main screen's flows as a user meets them, on the stand-in server and ads. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Read once when the test object is made, so the first test can point the property elsewhere
     * and then restore it.
     */
    private final String server = System.getProperty("weather.server", "");

    @Before
    public void needsServer() {
        assumeFalse(server.isEmpty());
    }

    @Test
    public void firstRunSetupThenLaterRunsForwardTheWidgetExtras() throws Exception {
        System.setProperty("weather.server", "http://127.0.0.1:1"); // no country known: defaults stay
        SettingActivity setup = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertFalse(setup.isFinishing());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(setup).getNextStartedActivity().getAction());
        setup.findViewById(R.id.rl_wind_speed_format).performClick();
        assertEquals(1, ((MaterialDialog) ShadowDialog.getLatestDialog()).getSelectedIndex()); // km/h
        System.setProperty("weather.server", server);

        // With setup remembered and two saved addresses, a new SettingActivity finishes at once
        // and passes the widget's location on to MainActivity.
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", app);
        Preference.saveAddress(app, place("Paris, France", 48.85, 2.35));
        Preference.saveAddress(app, place("Tokyo, Japan", 35.68, 139.69));
        SettingActivity later = Robolectric.buildActivity(SettingActivity.class,
                new Intent().putExtra("KEY_LOCATION_WIDGET", "Tokyo, Japan")).setup().get();
        assertTrue(later.isFinishing());
        Intent next = shadowOf(later).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // KEY_LOCATION_WIDGET in the setup intent becomes KEY_HAS_WIDGET on the intent that is
        // forwarded.
        assertTrue(next.getBooleanExtra("KEY_HAS_WIDGET", false));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                next.putExtra("OPEN_WIDGET_SETTINGS", true)).setup();
        runUntil(() -> title(controller.get()).equals("Tokyo, Japan"));
        // The widget named Tokyo, so the pager opens on Tokyo's page, index 2.
        assertEquals(2, ((ViewPager) controller.get().findViewById(R.id.pager)).getCurrentItem());
        // Counts, and drains, every activity the app has started so far; exactly one was the
        // widget settings screen.
        assertEquals(1, started(shadowOf(app)::getNextStartedActivity, AppWidgetSettingActivity.class));
        controller.recreate(); // the widget settings open once
        // The recreated activity gets the same intent, OPEN_WIDGET_SETTINGS included, yet starts
        // no second widget settings screen.
        assertEquals(0, started(shadowOf(app)::getNextStartedActivity, AppWidgetSettingActivity.class));
    }

    @Test
    public void splashEndsOnNoFillPagesTitleBannersLockIconDarkBackground() throws Exception {
        // Sets Paris as the current location through the stored preferences, so the pager starts
        // on it.
        current(place("Paris, France", 48.85, 2.35));
        Preference.saveAddress(app, place("Tokyo, Japan", 35.68, 139.69));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View splash = main.findViewById(R.id.rl_splash), progress = main.findViewById(R.id.progress_loading);
        assertTrue(splash.isShown() && progress.isShown());
        idle(300); // the open-app ad and its two retries got no fill: no 2-7 s wait
        assertFalse(splash.isShown() || progress.isShown());
        // The log has one line per attempt, carrying 0, 1 and 2, and retries joins them into this
        // string.
        assertEquals("012", retries("tryToReloadInterstitialOPA: "));

        ViewPager pager = main.findViewById(R.id.pager);
        runUntil(() -> title(main).equals("Paris, France"));
        assertEquals(3, pager.getAdapter().getCount()); // current location, Tokyo, ad page
        pager.setCurrentItem(2);
        runUntil(() -> title(main).equals("Tokyo, Japan"));

        idle(2000);
        // Each banner chain also logs attempts 0, 1 and 2 within the wait.
        for (String chain : new String[]{"BannerAds: ", "BannerAdsPage: ", "BannerDialogQuitApp: "}) {
            assertEquals(chain, "012", retries("tryToReload" + chain));
        }
        // With no fill, the shared banners stay hidden.
        assertFalse(WeatherConstants.bannerView.isShown() || WeatherConstants.pageBannerView.isShown());

        View icon = main.findViewById(R.id.iv_lock_home);
        main.findViewById(R.id.ll_lock_home).performClick();
        // 1102 is the request code used when the lock-screen switch asks for the overlay
        // permission.
        IntentForResult overlay = startedFor(main, 1102);
        // Overlays are allowed before the OK result arrives; after it, the switch is on, the icon
        // shows the lock and one ServiceLockScreen start is queued.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(main).receiveResult(overlay.intent, Activity.RESULT_OK, null);
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));
        assertEquals(R.drawable.ic_lock_home, shadowOf(((ImageView) icon).getDrawable()).getCreatedFromResId());
        assertEquals(1, started(shadowOf(app)::getNextStartedService, ServiceLockScreen.class));
        main.findViewById(R.id.ll_lock_home).performClick();
        // Turning the lock screen off goes through a confirmation dialog, and its turn-off button
        // is pressed there.
        press(s(R.string.txt_off_lock_screen), s(R.string.txt_turn_off));
        assertFalse(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));
        assertEquals(R.drawable.ic_unlock_home, shadowOf(((ImageView) icon).getDrawable()).getCreatedFromResId());

        View dark = main.findViewById(R.id.iv_dark_background);
        assertFalse(dark.isShown());
        SharedPreference.setBoolean(app, "KEY_DARK_BACKGROUND_ENABLE", true);
        // The stored flag plus the posted event bring up the dark background on the running screen
        // without a relaunch.
        EventBus.getDefault().post(Event.DARK_BACKGROUND_ENABLE);
        assertTrue(dark.isShown());

        ActivityController<MainActivity> closed = Robolectric.buildActivity(MainActivity.class).setup();
        closed.pause().stop().destroy(); // closed during the splash: nothing more runs on it
        idle(8000);
        assertNull(shadowOf(closed.get()).getLastRequestedPermission());
    }

    @Test
    public void noNetworkDialogIpLocationAndLocationPermission() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        launch(); // online, with the current location off: no network dialog
        assertNull(shown(s(R.string.network_not_found)));
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, app);
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // A null active network makes the device look offline to the next launch, which then
        // offers the network dialog.
        shadowOf(network).setActiveNetworkInfo(null);
        MainActivity main = launch();
        press(s(R.string.network_not_found), s(R.string.button_settings));
        // 115 is the request code of the Wi-Fi settings screen opened from that dialog.
        IntentForResult wifi = startedFor(main, 115);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, wifi.intent.getAction());
        shadowOf(network).setActiveNetworkInfo(online);
        // The network is back before the result arrives, so even a cancelled Wi-Fi screen leads to
        // the IP lookup filling in the title.
        shadowOf(main).receiveResult(wifi.intent, Activity.RESULT_CANCELED, null);
        runUntil(() -> title(main).equals("New York,United States")); // the IP lookup's city, country
        // The lookup also gave the current address a geometry.
        assertNotNull(ApplicationModules.getCurrentAddress(app).getGeometry());

        LocationManager gps = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        main.findViewById(R.id.ivLocation).performClick();
        // 1004 is the request code of the fine-location permission request, and permission()
        // answers it.
        assertEquals(1004, shadowOf(main).getLastRequestedPermission().requestCode);
        // A grant while GPS is off leads to the GPS settings dialog.
        permission(main, true);
        press(s(R.string.title_gps_settings), s(R.string.button_settings));
        // 116 is the request code of the location settings screen.
        IntentForResult gpsSettings = startedFor(main, 116);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(main).receiveResult(gpsSettings.intent, Activity.RESULT_CANCELED, null);
        // Returning with GPS on starts LocationService once.
        assertEquals(1, started(shadowOf(app)::getNextStartedService, LocationService.class));
        permission(main, true); // GPS on: the location service straight away
        assertEquals(1, started(shadowOf(app)::getNextStartedService, LocationService.class));
        // A refusal falls back to the IP lookup, and the test waits until its detecting dialog
        // closes.
        permission(main, false);
        Dialog detecting = shown(s(R.string.alert_detecting_data)); // the IP lookup again
        runUntil(() -> !detecting.isShowing());
    }

    @Test
    public void proPromptOnCountsThreeTenAndNewsPromptUntilCancelledTwice() throws Exception {
        String pro = s(R.string.lbl_get_pro_version_title), news = s(R.string.lbl_today_weather_news);
        // GET_PRO_APP_VERSION counts launches: starting from 2, this launch reaches 3 and shows
        // the pro prompt, and the stored value afterwards is 5, so the next launch counts 6.
        SharedPreference.setInt(app, "GET_PRO_APP_VERSION", 2);
        launch();
        assertNotNull(shown(pro));
        assertEquals(5, SharedPreference.getInt(app, "GET_PRO_APP_VERSION", 0));
        // First cancel of the news prompt; the second cancel below turns the news off.
        press(news, s(R.string.button_cancel));
        launch(); // count 6
        assertNull(shown(pro));
        press(news, s(R.string.button_cancel));
        SharedPreference.setInt(app, "GET_PRO_APP_VERSION", 9);
        MainActivity main = launch(); // count 10; news was cancelled twice: turned off
        assertNull(shown(news));
        assertFalse(WeatherNewsHelper.isWeatherNewsEnabled(app));
        // Accepting the pro offer opens a view intent, and later launches no longer offer it.
        press(pro, s(R.string.lbl_ok));
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
        SharedPreference.setInt(app, "GET_PRO_APP_VERSION", 14);
        launch(); // count 15, but the user took the offer
        assertNull(shown(pro));
    }

    @Test
    public void grantingTheNewsOverlayLeavesTheLockScreenOff() {
        MainActivity main = launch();
        press(s(R.string.lbl_today_weather_news), s(R.string.lbl_grant));
        // The next for-result intent is the overlay request made by the news prompt.
        IntentForResult overlay = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());
        assertNotEquals(1102, overlay.requestCode); // the lock screen's code
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(main).receiveResult(overlay.intent, Activity.RESULT_OK, null);
        // Granting the overlay for the news does not switch on the lock screen.
        assertFalse(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));
    }

    @Test
    public void backPopsDetailClosesDrawerThenAsksBeforeExit() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        current(place("Paris, France", 48.85, 2.35));
        MainActivity main = launch();
        ViewPager pager = main.findViewById(R.id.pager);
        // instantiateItem returns the fragment for page 1, Paris, whose view holds the hourly
        // list.
        View page = ((HomeFragment) pager.getAdapter().instantiateItem(pager, 1)).getView();
        RecyclerView hours = page.findViewById(R.id.rvHour);
        // The more link is tapped only after the hourly list has rows.
        runUntil(() -> hours.getAdapter() != null && hours.getAdapter().getItemCount() > 0);
        page.findViewById(R.id.llMoreHour).performClick();
        idle(100);
        // The hourly detail went onto the back stack; back pops it, and the pager is visible
        // again.
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
        back(main);
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(pager.isShown());
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        main.openNavigationDrawer();
        // The drawer slides rather than jumping, so it is settled after each change.
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        back(main);
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        idle(2000); // the helper library is set up 2 s after the start
        back(main); // the library's exit prompt, once
        // The library's prompt shows app_name as its text and has an Exit button.
        press(s(R.string.app_name), "Exit");
        idle(200);
        assertTrue(main.isFinishing());

        MainActivity again = launch();
        idle(2000);
        back(again);
        Dialog exit = shown(s(R.string.msg_exit_app));
        // The exit dialog holds the shared dialog banner view as the first child of its ad
        // container.
        assertEquals(WeatherConstants.dialogBannerView, ((ViewGroup) exit.findViewById(R.id.ll_ads_container_exit)).getChildAt(0));
        exit.findViewById(R.id.cb_never_show_again).performClick();
        // Ticking never-show-again and then answering No keeps the app open; the tick stays
        // stored, so the next back finishes at once.
        press(s(R.string.msg_exit_app), s(R.string.btn_no));
        assertFalse(exit.isShowing() || again.isFinishing());
        back(again); // never show again: straight out
        assertTrue(again.isFinishing());
    }

    private static MainActivity launch() {
        // Clears the recorded dialogs so shown() sees only those of this launch.
        ShadowDialog.reset();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(1000);
        return main;
    }

    private void current(Address address) {
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, app);
        PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", app);
    }

    private String s(int id) {
        return app.getString(id);
    }

    private static String title(MainActivity main) {
        return String.valueOf(((TextView) main.findViewById(R.id.tvTitle)).getText());
    }

    /** The retry counts MainActivity logged for an ad chain. */
    private static String retries(String chain) {
        // Each log line of the MainActivity tag that contains chain yields the text after chain up
        // to the line end, so lines ending "tryToReloadBannerAds: 0", "...: 1" and "...: 2" give
        // "012"; the trailing ": " keeps BannerAds from matching BannerAdsPage lines.
        return ShadowLog.getLogsForTag("MainActivity").stream().filter(log -> log.msg.contains(chain))
                .map(log -> log.msg.split(chain)[1].split("\n")[0]).collect(Collectors.joining());
    }

    private static void permission(MainActivity main, boolean granted) {
        // 0 and -1 are PackageManager's granted and denied results.
        main.onRequestPermissionsResult(1004, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, new int[]{granted ? 0 : -1});
    }

    /** The latest showing dialog that shows the text, or null. */
    private static Dialog shown(String text) {
        // reduce keeps the last match, which is the newest showing dialog.
        return ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog.isShowing()
                && find(dialog.getWindow().getDecorView(), text) != null).reduce((a, b) -> b).orElse(null);
    }

    /** Taps the label in the showing dialog that shows the text. */
    private static void press(String text, String label) {
        // If no dialog shows the text, shown() returns null and the tap fails the test with a
        // NullPointerException.
        find(shown(text).getWindow().getDecorView(), label).performClick();
        idle(0);
    }

    private static View find(View view, String text) {
        // contentEquals compares the characters of any CharSequence, styled text included.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        View found = null;
        // The search is depth first and the loop stops at the first match.
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = find(((ViewGroup) view).getChildAt(i), text);
        }
        return found;
    }

    private static IntentForResult startedFor(Activity activity, int requestCode) {
        IntentForResult started;
        do {
            // Requests with other codes are skipped and dropped from the queue; if the wanted code
            // never comes, the queue yields null and the test fails.
            started = shadowOf(activity).getNextStartedActivityForResult();
        } while (started.requestCode != requestCode);
        return started;
    }

    /** How many of the intents started since the last look open the class. */
    private int started(Supplier<Intent> started, Class<?> type) {
        int count = 0;
        // Reads until null, so the queue is empty afterwards and the next call counts only newer
        // intents.
        for (Intent next; (next = started.get()) != null; ) {
            count += next.getComponent() != null && type.getName().equals(next.getComponent().getClassName()) ? 1 : 0;
        }
        return count;
    }

    private static void back(Activity activity) {
        // Delivers the key straight to the activity, the way a hardware back press reaches it.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle(100);
    }

    /** Runs the drawer's slide to its end (no frames are drawn here). */
    private static void settle(DrawerLayout drawer) {
        // Six rounds of 100 ms, each followed by computeScroll to step the drawer's scroller.
        for (int i = 0; i < 6; i++, drawer.computeScroll()) {
            idle(100);
        }
    }
}
