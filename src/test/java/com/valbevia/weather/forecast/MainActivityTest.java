package com.valbevia.weather.forecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.utility.SharedPreference;
import com.valbevia.weather.forecast.activities.SettingActivity;
import com.valbevia.weather.forecast.database.ApplicationModules;
import com.valbevia.weather.forecast.database.Preference;
import com.valbevia.weather.forecast.database.PreferenceHelper;
import com.valbevia.weather.forecast.models.Event;
import com.valbevia.weather.forecast.models.Location.Address;
import com.valbevia.weather.forecast.models.Location.Geometry;
import com.valbevia.weather.forecast.models.Location.Location;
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

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The main screen's flows (J1-J3, J21, J22) as a user meets them, on the stand-in server and ads. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final String[] location = {Manifest.permission.ACCESS_FINE_LOCATION};
    private String server;

    @Before
    public void needsServer() {
        server = System.getProperty("weather.server", "");
        assumeFalse(server.isEmpty());
    }

    @Test
    public void firstRunShowsTheSetupLaterRunsForwardTheWidgetExtras() throws Exception {
        System.setProperty("weather.server", "http://127.0.0.1:1"); // no country known: defaults stay
        SettingActivity setup = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertFalse(setup.isFinishing());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(setup).getNextStartedActivity().getAction());
        setup.findViewById(R.id.rl_wind_speed_format).performClick();
        assertEquals(1, ((MaterialDialog) ShadowDialog.getLatestDialog()).getSelectedIndex()); // km/h
        ToggleButton lock = setup.findViewById(R.id.tgLock_settings);
        lock.performClick();
        IntentForResult overlay = startedFor(setup, 1102);
        shadowOf(setup).receiveResult(overlay.intent, Activity.RESULT_CANCELED, null);
        assertFalse(lock.isChecked());
        System.setProperty("weather.server", server);

        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", app);
        Preference.saveAddress(app, place("Paris, France", 48.85, 2.35));
        Preference.saveAddress(app, place("Tokyo, Japan", 35.68, 139.69));
        SettingActivity later = Robolectric.buildActivity(SettingActivity.class,
                new Intent().putExtra("KEY_LOCATION_WIDGET", "Tokyo, Japan")).setup().get();
        assertTrue(later.isFinishing());
        Intent next = shadowOf(later).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("KEY_HAS_WIDGET", false));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                next.putExtra("OPEN_WIDGET_SETTINGS", true)).setup();
        MainActivity main = controller.get();
        runUntil(() -> title(main).equals("Tokyo, Japan"));
        assertEquals(2, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(1, started(AppWidgetSettingActivity.class));
        controller.recreate();
        assertEquals(0, started(AppWidgetSettingActivity.class));
    }

    @Test
    public void splashEndsOnNoFillThenTheTitleFollowsThePageAndBannersRunTheirRetries() throws Exception {
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, app);
        PreferenceHelper.saveObjectSPR(place("Paris, France", 48.85, 2.35), "KEY_OBJECT_ADDRESS", app);
        Preference.saveAddress(app, place("Tokyo, Japan", 35.68, 139.69));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View splash = main.findViewById(R.id.rl_splash), progress = main.findViewById(R.id.progress_loading);
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertEquals(View.VISIBLE, progress.getVisibility());
        idle(300); // the open-app ad and its two retries got no fill: no 2-7 s wait
        assertEquals(View.GONE, splash.getVisibility());
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(Arrays.asList("0", "1", "2"), retries("tryToReloadInterstitialOPA: "));

        ViewPager pager = main.findViewById(R.id.pager);
        runUntil(() -> title(main).equals("Paris, France"));
        assertEquals(3, pager.getAdapter().getCount()); // current location, Tokyo, ad page
        pager.setCurrentItem(2);
        runUntil(() -> title(main).equals("Tokyo, Japan"));
        pager.setCurrentItem(0);
        runUntil(() -> title(main).equals(main.getString(R.string.txt_advertisement)));

        idle(2000);
        for (String chain : new String[]{"tryToReloadBannerAds: ", "tryToReloadBannerAdsPage: ", "tryToReloadBannerDialogQuitApp: "}) {
            assertEquals(chain, Arrays.asList("0", "1", "2"), retries(chain));
        }
        assertEquals(View.GONE, WeatherConstants.bannerView.getVisibility());
        assertEquals(View.GONE, WeatherConstants.pageBannerView.getVisibility());
    }

    @Test
    public void noNetworkDialogIpLocationAndTheLocationPermissionResult() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, app);
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(300);
        Dialog noNetwork = shown(main.getString(R.string.network_not_found));
        ((AlertDialog) noNetwork).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        IntentForResult wifi = startedFor(main, 115);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, wifi.intent.getAction());
        shadowOf(network).setActiveNetworkInfo(online);
        shadowOf(main).receiveResult(wifi.intent, Activity.RESULT_CANCELED, null);
        runUntil(() -> title(main).equals("New York,United States")); // the IP lookup's city, country
        assertNotNull(ApplicationModules.getCurrentAddress(app).getGeometry());

        LocationManager gps = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        main.findViewById(R.id.ivLocation).performClick();
        assertEquals(1004, shadowOf(main).getLastRequestedPermission().requestCode);
        main.onRequestPermissionsResult(1004, location, new int[]{PackageManager.PERMISSION_GRANTED});
        ((AlertDialog) shown(main.getString(R.string.title_gps_settings))).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        IntentForResult gpsSettings = startedFor(main, 116);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(main).receiveResult(gpsSettings.intent, Activity.RESULT_CANCELED, null);
        assertStarted(LocationService.class);
        main.onRequestPermissionsResult(1004, location, new int[]{PackageManager.PERMISSION_GRANTED});
        assertStarted(LocationService.class);

        main.onRequestPermissionsResult(1004, location, new int[]{PackageManager.PERMISSION_DENIED});
        Dialog detecting = shown(main.getString(R.string.alert_detecting_data));
        runUntil(() -> !detecting.isShowing());
    }

    @Test
    public void lockIconNeedsTheOverlayPermissionAndDarkBackgroundFollowsItsEvent() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(300);
        ImageView icon = main.findViewById(R.id.iv_lock_home);
        main.findViewById(R.id.ll_lock_home).performClick();
        IntentForResult overlay = startedFor(main, 1102);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(main).receiveResult(overlay.intent, Activity.RESULT_OK, null);
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));
        assertEquals(R.drawable.ic_lock_home, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertStarted(ServiceLockScreen.class);
        main.findViewById(R.id.ll_lock_home).performClick();
        ((AlertDialog) shown(main.getString(R.string.txt_off_lock_screen))).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertFalse(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));
        assertEquals(R.drawable.ic_unlock_home, shadowOf(icon.getDrawable()).getCreatedFromResId());

        View dark = main.findViewById(R.id.iv_dark_background);
        assertEquals(View.GONE, dark.getVisibility());
        SharedPreference.setBoolean(app, "KEY_DARK_BACKGROUND_ENABLE", true);
        EventBus.getDefault().post(Event.DARK_BACKGROUND_ENABLE);
        assertEquals(View.VISIBLE, dark.getVisibility());
    }

    @Test
    public void proPromptOnLaunchCountsThreeTenFifteenAndNewsPromptUntilCancelledTwice() throws Exception {
        String pro = app.getString(R.string.lbl_get_pro_version_title), news = app.getString(R.string.lbl_today_weather_news);
        SharedPreference.setInt(app, "GET_PRO_APP_VERSION", 2);
        launch();
        assertNotNull(shown(pro));
        assertEquals(5, SharedPreference.getInt(app, "GET_PRO_APP_VERSION", 0));
        ((MaterialDialog) shown(news)).getActionButton(DialogAction.NEGATIVE).performClick();
        launch(); // count 6
        assertNull(shown(pro));
        ((MaterialDialog) shown(news)).getActionButton(DialogAction.NEGATIVE).performClick();
        SharedPreference.setInt(app, "GET_PRO_APP_VERSION", 9);
        MainActivity main = launch(); // count 10; news was cancelled twice: turned off
        assertNull(shown(news));
        assertFalse(WeatherNewsHelper.isWeatherNewsEnabled(app));
        ((MaterialDialog) shown(pro)).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
        SharedPreference.setInt(app, "GET_PRO_APP_VERSION", 14);
        launch(); // count 15, but the user took the offer
        assertNull(shown(pro));
    }

    @Test
    public void backPopsTheDetailThenClosesTheDrawerThenAsksBeforeExit() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, app);
        PreferenceHelper.saveObjectSPR(place("Paris, France", 48.85, 2.35), "KEY_OBJECT_ADDRESS", app);
        MainActivity main = launch();
        ViewPager pager = main.findViewById(R.id.pager);
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, 1);
        RecyclerView hours = page.getView().findViewById(R.id.rvHour);
        runUntil(() -> hours.getAdapter() != null && hours.getAdapter().getItemCount() > 0);
        page.getView().findViewById(R.id.llMoreHour).performClick();
        idle(100);
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
        back(main);
        idle(100);
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(View.VISIBLE, pager.getVisibility());
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        main.openNavigationDrawer();
        idle(1000);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        back(main);
        idle(1000);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        idle(2000); // the helper library is set up 2 s after the start
        back(main); // the library's exit prompt, once
        ((android.app.AlertDialog) shown(main.getString(R.string.app_name))).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(200);
        assertTrue(main.isFinishing());

        MainActivity again = launch();
        idle(2000);
        back(again);
        AlertDialog exit = (AlertDialog) shown(again.getString(R.string.msg_exit_app));
        ViewGroup adSlot = exit.findViewById(R.id.ll_ads_container_exit);
        assertEquals(WeatherConstants.dialogBannerView, adSlot.getChildAt(0));
        exit.findViewById(R.id.cb_never_show_again).performClick();
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(again.isFinishing());
        back(again); // never show again: straight out
        assertTrue(again.isFinishing());
        assertFalse(exit.isShowing());
    }

    private MainActivity launch() {
        ShadowDialog.reset();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(1000);
        return main;
    }

    private static Address place(String name, double lat, double lng) {
        Address address = new Address();
        address.setFormatted_address(name);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        return address;
    }

    private static String title(MainActivity main) {
        return String.valueOf(((TextView) main.findViewById(R.id.tvTitle)).getText());
    }

    /** The retry counts MainActivity logged for one ad chain, in order. */
    private static List<String> retries(String chain) {
        List<String> counts = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainActivity")) {
            int at = item.msg.indexOf(chain);
            if (at >= 0) {
                counts.add(item.msg.substring(at + chain.length()).split("\n")[0]);
            }
        }
        return counts;
    }

    /** The last showing dialog with a view showing the text, or null. */
    private static Dialog shown(String text) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing() && shows(dialogs.get(i).getWindow().getDecorView(), text)) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private static IntentForResult startedFor(Activity activity, int requestCode) {
        IntentForResult started;
        do {
            started = shadowOf(activity).getNextStartedActivityForResult();
        } while (started.requestCode != requestCode);
        return started;
    }

    private int started(Class<?> screen) {
        int count = 0;
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            count += next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName()) ? 1 : 0;
        }
        return count;
    }

    private void assertStarted(Class<?> service) {
        Intent next;
        do {
            next = shadowOf(app).getNextStartedService();
        } while (!service.getName().equals(next.getComponent().getClassName()));
    }

    private static void back(Activity activity) {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            idle(100);
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }
}
