/*
 * Drives the main screen's weather pages for two saved places against the forecast server named by
 * the weather.server system property; every test is skipped when the property is unset. Each check
 * fetches the server's JSON for the same place and time as the cached forecast and compares it
 * with the text on the page, so expected values follow the server rather than fixed numbers. Unit
 * preferences reach an open page only after the matching cache's notify call. Freshness is tested
 * by rewriting a cached forecast's updated time through age. Helpers reach a page fragment by
 * pager position, build list rows afresh and leave sub-screens through the toolbar's Up button.
 */
package com.valbevia.weather.forecast.fragments;

import static com.valbevia.weather.forecast.TestHelpers.idle;
import static com.valbevia.weather.forecast.TestHelpers.place;
import static com.valbevia.weather.forecast.TestHelpers.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.utility.SharedPreference;
import com.valbevia.weather.forecast.AppConfig;
import com.valbevia.weather.forecast.MainActivity;
import com.valbevia.weather.forecast.R;
import com.valbevia.weather.forecast.database.ApplicationModules;
import com.valbevia.weather.forecast.database.Preference;
import com.valbevia.weather.forecast.database.PreferenceHelper;
import com.valbevia.weather.forecast.formatting.WeatherUtils;
import com.valbevia.weather.forecast.models.Location.Address;
import com.valbevia.weather.forecast.models.Location.Location;
import com.valbevia.weather.forecast.models.Pressure;
import com.valbevia.weather.forecast.models.WindSpeed;
import com.valbevia.weather.forecast.models.weather.WeatherEntity;
import com.valbevia.weather.forecast.network.UrlBuilder;
import com.valbevia.weather.forecast.weather.WeatherConstants;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Scanner;

/** The weather pages of two places, their detail dialogs and the hourly, daily and one-day screens, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomeFragmentTest {
    /**
     * The application whose preferences and caches the activity reads, so values written here are
     * the ones the pages show.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Pages follow the order in which start saves the addresses: Paris at pager item 1 and Tokyo
     * at item 2.
     */
    private final Address paris = place("Paris, France", 48.8566, 2.3522);
    private final Address tokyo = place("Tokyo, Japan", 35.6762, 139.6503);
    /**
     * Set by start and torn down after each test, so no activity outlives its test.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void pagesShowTheServersForecastInTheChosenUnitsAndRefresh() throws Exception {
        // A reachable server is required; without the property the test is skipped rather than
        // failed.
        assumeFalse(System.getProperty("weather.server", "").isEmpty());
        ViewPager pager = start();
        View page = page(pager, 1);
        assertMatchesServer(page, paris);
        pager.setCurrentItem(2);
        // Selecting Tokyo's page starts its fetch, so the test waits until the forecast is cached
        // before comparing.
        runUntil(() -> cached(tokyo) != null);
        assertMatchesServer(page(pager, 2), tokyo);

        // Units: each setting reaches the open page through its cache.
        PreferenceHelper.saveStringSPR("KEY_TEMPERATURE", "true", context);
        // Each switch is paired with the cache the page listens on for it: temperature with
        // AlertCache, wind with ForecastCache and pressure with PressureCache.
        WeatherConstants.AlertCache.notifyListeners();
        SharedPreference.setString(context, "WIND_SPEED_UNIT", WindSpeed.Ms.toString());
        WeatherConstants.ForecastCache.notifyListeners();
        SharedPreference.setString(context, "PRESSURE_UNIT", Pressure.inHg.toString());
        WeatherConstants.PressureCache.notifyListeners();
        // The server is asked for the same time as the cached forecast, so the expected values
        // match what was stored.
        JSONObject now = server(paris, cached(paris).getCurrently().getTime()).getJSONObject("currently");
        // Fahrenheit is the raw unit, so it is only rounded. Wind becomes m/s through 0.44704 (10
        // mph gives 4 m/s), and pressure becomes inHg through 0.02953 (1013 gives 29.91, shown as
        // 30).
        assertEquals(Math.round(now.getDouble("temperature")) + "F", text(page, R.id.tvTemperature) + text(page, R.id.tvTypeTemperature));
        assertTrue(text(page, R.id.tvWind).endsWith(" " + Math.round(now.getDouble("windSpeed") * 0.44704) + " m/s"));
        assertEquals(Math.round(now.getDouble("pressure") * 0.02953) + " inHg", text(page, R.id.tvPressure));

        // Back on Paris with a 20-minute-old forecast: shown, not fetched (30 min); pull to refresh fetches (15 min).
        long updated = age(paris, 20);
        // The latest dialog is kept so that finding the same one afterwards proves no loading
        // dialog, and so no fetch, was started.
        Dialog latest = ShadowDialog.getLatestDialog();
        pager.setCurrentItem(1);
        idle(200);
        assertSame(latest, ShadowDialog.getLatestDialog());
        assertEquals(updated, cached(paris).getUpdatedTime());
        SwipeRefreshLayout swipe = page.findViewById(R.id.swipe_refresh_layout);
        // onRefresh is called directly, as the swipe gesture would call it, and a loading dialog
        // shows while the fetch runs.
        fragment(pager, 1).onRefresh();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The fetch is done when the updated time is newer and the spinner has stopped; the
        // loading dialog is gone by then.
        runUntil(() -> cached(paris).getUpdatedTime() > updated && !swipe.isRefreshing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        long fresh = cached(paris).getUpdatedTime();
        // A second pull straight after a fetch is under the refresh threshold, so nothing is
        // fetched and the spinner is stopped at once.
        fragment(pager, 1).onRefresh();
        assertEquals(fresh, cached(paris).getUpdatedTime());
        assertFalse(swipe.isRefreshing());
        // A 40-minute-old forecast is fetched again when the page is shown.
        age(paris, 40);
        // Leaving and returning selects the page again, which is when its age is checked.
        pager.setCurrentItem(2);
        pager.setCurrentItem(1);
        // The refetch is proven by an updated time within the last 60,000 ms.
        runUntil(() -> System.currentTimeMillis() - cached(paris).getUpdatedTime() < 60000);

        // Offline: the fallback background and a message, the shown data stays.
        age(paris, 20);
        // A null active network makes the app treat the device as offline.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        fragment(pager, 1).onRefresh();
        assertEquals(context.getString(R.string.network_not_found), ShadowToast.getTextOfLatestToast());
        ImageView background = pager.getRootView().findViewById(R.id.ivHome);
        // getCreatedFromResId gives the resource the shown drawable was loaded from.
        assertEquals(R.drawable.bg1, shadowOf(background.getDrawable()).getCreatedFromResId());
        assertFalse(swipe.isRefreshing());
        assertFalse(text(page, R.id.tvTemperature).isEmpty());
    }

    @Test
    public void dialogsAndForecastScreensOpenFromThePageAndFollowUnitChanges() throws Exception {
        assumeFalse(System.getProperty("weather.server", "").isEmpty());
        ViewPager pager = start();
        // The pager's context is the activity, which also hosts the hourly and daily screens
        // opened below.
        MainActivity main = (MainActivity) pager.getContext();
        View page = page(pager, 1);
        // This entity object is edited in place near the end and saved back to remove its hours.
        WeatherEntity forecast = cached(paris);

        // Each detail link opens a dialog that must repeat the page's value; dialog() also
        // requires that dialog to be showing.
        page.findViewById(R.id.tv_detail_currently).performClick();
        assertEquals(text(page, R.id.tvTemperature), text(dialog(), R.id.tvTemperature));
        ShadowDialog.getLatestDialog().dismiss();
        page.findViewById(R.id.tv_detail_weather_detail).performClick();
        assertEquals(text(page, R.id.tvPressure), text(dialog(), R.id.tvPressure));
        ShadowDialog.getLatestDialog().dismiss();
        RecyclerView hours = page.findViewById(R.id.rvHour);
        // The page's hour strip has one item per hour in the cached forecast.
        assertEquals(forecast.getHourly().getData().size(), hours.getAdapter().getItemCount());

        // More hours: the page's hours, unit changes redraw them with the moon phase kept; Up returns.
        page.findViewById(R.id.llMoreHour).performClick();
        idle(200);
        ListView list = main.findViewById(R.id.lvHour);
        assertEquals(forecast.getHourly().getData().size(), list.getAdapter().getCount());
        // The expected moon phase name comes from today's daily entry, where the phase is stored
        // as a string.
        String moon = WeatherUtils.getMoonPhaseName(Double.parseDouble(forecast.getDaily().getData().get(0).getMoonPhase()), context);
        PreferenceHelper.saveStringSPR("KEY_TEMPERATURE", "true", context);
        WeatherConstants.AlertCache.notifyListeners();
        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "true", context);
        // The 12-hour switch has its own notification, RadarCache.notifyTimeFormatChanged,
        // separate from the unit caches.
        WeatherConstants.RadarCache.notifyTimeFormatChanged();
        // row builds a fresh view, so it reflects both changes; the temperature is the raw
        // Fahrenheit value, rounded.
        View row = row(list, 0);
        assertEquals(Math.round(forecast.getHourly().getData().get(0).getTemperature()) + "", text(row, R.id.tvTemperature));
        // A 12-hour time looks like 03:00 PM.
        assertTrue(text(row, R.id.tvTimeHour).matches("\\d\\d:\\d\\d [AP]M"));
        assertTrue(text(row, R.id.tv_moon_phases).endsWith(moon));
        row.findViewById(R.id.tv_detail_weather_item).performClick();
        assertEquals(text(row, R.id.tvTemperature), text(dialog(), R.id.tvTemperature));
        ShadowDialog.getLatestDialog().dismiss();
        up(main, R.id.toolbar_hourly);

        // More days: the page's days, Up returns.
        page.findViewById(R.id.llMoreDay).performClick();
        idle(200);
        assertEquals(forecast.getDaily().getData().size(), ((ListView) main.findViewById(R.id.lvDay)).getAdapter().getCount());
        up(main, R.id.toolbar_daily);

        // A day row: that day's hours fetched by time from the server, then from the cache.
        long day = forecast.getDaily().getData().get(1).getTime();
        assertNull(ApplicationModules.getInstants().getHourlyWeatherData(context, day, paris.getFormatted_address()));
        RecyclerView days = page.findViewById(R.id.rvDay);
        days.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tvDayItem).performClick();
        idle(200);
        ListView dayHours = main.findViewById(R.id.lvHour);
        // The day's hours arrive asynchronously, so the test waits for a non-empty adapter.
        runUntil(() -> dayHours.getAdapter() != null && !dayHours.getAdapter().isEmpty());
        JSONArray expected = server(paris, day).getJSONObject("hourly").getJSONArray("data");
        assertEquals(expected.length(), dayHours.getAdapter().getCount());
        row = row(dayHours, 0);
        // The day list starts at its first hour, shown in the 12-hour format switched on above,
        // and its rows hide the day label.
        assertEquals("12:00 AM", text(row, R.id.tvTimeHour));
        assertEquals(Math.round(expected.getJSONObject(0).getDouble("temperature")) + "", text(row, R.id.tvTemperature));
        assertEquals(View.GONE, row.findViewById(R.id.tvDay).getVisibility());
        // The fetched hours are now stored under the day's time and the place's formatted address.
        assertNotNull(ApplicationModules.getInstants().getHourlyWeatherData(context, day, paris.getFormatted_address()));
        up(main, R.id.toolbar_hourly);
        // The same day opened again is served from the cache: one idle of the main looper is
        // enough and no progress bar remains.
        days.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tvDayItem).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, main.findViewById(R.id.progressBar).getVisibility());
        assertEquals(expected.length(), ((ListView) main.findViewById(R.id.lvHour)).getAdapter().getCount());
        up(main, R.id.toolbar_hourly);

        // A forecast without hours: "more hours" stays, "more days" still opens the days.
        forecast.getHourly().getData().clear();
        ApplicationModules.getInstants().saveWeatherData(context, paris.getFormatted_address(), forecast);
        pager.setCurrentItem(2);
        pager.setCurrentItem(1);
        page.findViewById(R.id.llMoreHour).performClick();
        idle(200);
        // With no hours, the more-hours link pushes nothing onto the back stack.
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
        page.findViewById(R.id.llMoreDay).performClick();
        idle(200);
        assertEquals(forecast.getDaily().getData().size(), ((ListView) main.findViewById(R.id.lvDay)).getAdapter().getCount());
    }

    /**
     * Saves both places, then creates and resumes the activity, and waits until the pager has an
     * adapter and Paris's forecast is cached.
     */
    private ViewPager start() throws InterruptedException {
        Preference.saveAddress(context, paris);
        Preference.saveAddress(context, tokyo);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        ViewPager pager = controller.get().findViewById(R.id.pager);
        runUntil(() -> pager.getAdapter() != null && cached(paris) != null);
        return pager;
    }

    /**
     * Compares the page's current block with the server's JSON for the same time. Every
     * temperature is converted to rounded Celsius and wind to km/h.
     */
    private void assertMatchesServer(View page, Address address) throws Exception {
        JSONObject json = server(address, cached(address).getCurrently().getTime());
        JSONObject now = json.getJSONObject("currently");
        JSONObject today = json.getJSONObject("daily").getJSONArray("data").getJSONObject(0);
        long temperature = celsius(now.getDouble("temperature"));
        // Celsius values from 1 to 9 get a leading zero, so 5 shows as 05C; 0, negative and
        // two-digit values are not padded.
        assertEquals((temperature > 0 && temperature < 10 ? "0" : "") + temperature + "C",
                text(page, R.id.tvTemperature) + text(page, R.id.tvTypeTemperature));
        assertEquals(celsius(today.getDouble("temperatureMin")) + " " + celsius(today.getDouble("temperatureMax")) + " " + celsius(now.getDouble("dewPoint")),
                text(page, R.id.tvMinTemperature) + " " + text(page, R.id.tvMaxTemperature) + " " + text(page, R.id.tvDewPoint));
        // Humidity and cloud cover come as fractions (0.65 shows as 65%), and pressure is shown
        // unconverted in mbar.
        assertEquals(Math.round(now.getDouble("humidity") * 100) + "% " + Math.round(now.getDouble("cloudCover") * 100) + "% " + Math.round(now.getDouble("pressure")) + " mbar",
                text(page, R.id.tvHumidity) + " " + text(page, R.id.tvCloudCover) + " " + text(page, R.id.tvPressure));
        assertTrue(text(page, R.id.tvWind).endsWith(" " + Math.round(now.getDouble("windSpeed") * 1.609344) + " km/h"));
        assertEquals(now.getString("summary"), text(page, R.id.tvSummary));
        // Sunrise is formatted in the place's own time zone from the JSON, in 24-hour form because
        // the clock switch is still off.
        DateTimeFormatter hhmm = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.of(json.getString("timezone")));
        assertEquals(hhmm.format(Instant.ofEpochSecond(today.getLong("sunriseTime"))), text(page, R.id.tvSunrise));
        // The strips are expected to hold 48 hours and 8 days.
        assertEquals(48, ((RecyclerView) page.findViewById(R.id.rvHour)).getAdapter().getItemCount());
        RecyclerView days = page.findViewById(R.id.rvDay);
        assertEquals(8, days.getAdapter().getItemCount());
        runUntil(() -> days.getChildCount() == 8); // every day laid out in the scroll view
    }

    /** The stand-in server's forecast of the place at a time (time machine). */
    private static JSONObject server(Address address, long time) throws Exception {
        Location at = address.getGeometry().getLocation();
        // Builds the historical-forecast URL for the coordinates and time, and passes it through
        // AppConfig.serverUrl before opening it.
        URL url = new URL(AppConfig.serverUrl(UrlBuilder.buildHistoricalForecastUrl(at.getLat(), at.getLng(), time)));
        // The \A delimiter matches only the start of input, so next() returns the whole response
        // body as one token.
        return new JSONObject(new Scanner(url.openStream(), "UTF-8").useDelimiter("\\A").next());
    }

    private WeatherEntity cached(Address address) {
        // The main forecast cache is keyed by the address id, unlike the day-hours cache, which is
        // keyed by formatted address.
        return ApplicationModules.getInstants().getWeatherData(context, ApplicationModules.getAddressId(address));
    }

    /** Makes the cached forecast of the place that many minutes old; returns its new time. */
    private long age(Address address, int minutes) {
        WeatherEntity entity = cached(address);
        // Multiplying by 60000L keeps the product a long. For 20 minutes the time becomes now
        // minus 1,200,000 ms.
        entity.setUpdatedTime(System.currentTimeMillis() - minutes * 60000L);
        // The entity is saved back under the same id, so the app's next read sees the changed
        // time.
        ApplicationModules.getInstants().saveWeatherData(context, ApplicationModules.getAddressId(address), entity);
        return entity.getUpdatedTime();
    }

    private static HomeFragment fragment(ViewPager pager, int position) {
        // instantiateItem on a FragmentStatePagerAdapter returns the fragment already created for
        // that position, or creates one, so this reaches the live page fragment.
        return (HomeFragment) ((android.support.v4.app.FragmentStatePagerAdapter) pager.getAdapter()).instantiateItem(pager, position);
    }

    private static View page(ViewPager pager, int position) {
        return fragment(pager, position).getView();
    }

    private static View row(ListView list, int position) {
        // Passing no convert view makes the adapter inflate and bind a new row, independent of
        // what the list has laid out.
        return list.getAdapter().getView(position, null, list);
    }

    private static View dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The decor view is the root searched for the dialog's text views.
        return dialog.getWindow().getDecorView();
    }

    /** Up in the screen's toolbar of an opaque screen without the app's title: back on the pages. */
    private static void up(MainActivity main, int toolbarId) {
        Toolbar toolbar = main.findViewById(toolbarId);
        assertNull(toolbar.getTitle());
        assertEquals(PixelFormat.OPAQUE, ((View) toolbar.getParent()).getBackground().getOpacity());
        // The Up arrow is an ImageButton child of the toolbar, so each such child is clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        idle(200);
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.pager).getVisibility());
    }

    private static long celsius(double fahrenheit) {
        // Rounds after converting. For example, 50°F gives (50 − 32) × 5 / 9 = 10.
        return Math.round((fahrenheit - 32) * 5 / 9);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
