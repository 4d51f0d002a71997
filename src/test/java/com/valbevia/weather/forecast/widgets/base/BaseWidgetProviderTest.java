/*
 * Tests the transparent widgets of every size through BaseWidgetProvider and its list services,
 * and holds helpers the service tests reuse. setUpApp writes the preferences, the address list and
 * a generated forecast for Tokyo. Widgets are created through the shadow widget manager and their
 * drawn views are read by id. Their buttons are clicked with the main looper idled, so broadcasts
 * reach the provider. The hourly and daily list factories are driven directly, with
 * onDataSetChanged called after each page change. OneAppWidgetManager makes every context share
 * one widget manager, so views drawn under wrapped contexts are the ones the tests read.
 */
package com.valbevia.weather.forecast.widgets.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.provider.AlarmClock;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.utility.SharedPreference;
import com.valbevia.weather.forecast.MainActivity;
import com.valbevia.weather.forecast.R;
import com.valbevia.weather.forecast.activities.SettingActivity;
import com.valbevia.weather.forecast.database.ApplicationModules;
import com.valbevia.weather.forecast.database.Preference;
import com.valbevia.weather.forecast.database.PreferenceHelper;
import com.valbevia.weather.forecast.formatting.DateFormatter;
import com.valbevia.weather.forecast.formatting.WeatherUtils;
import com.valbevia.weather.forecast.models.Location.Address;
import com.valbevia.weather.forecast.models.Location.Geometry;
import com.valbevia.weather.forecast.models.Location.Location;
import com.valbevia.weather.forecast.models.weather.WeatherEntity;
import com.valbevia.weather.forecast.widgets.WidgetSettings;
import com.valbevia.weather.forecast.widgets.hourly.WidgetHourlyService;
import com.valbevia.weather.forecast.widgets.transparent.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BaseWidgetProviderTest.OneAppWidgetManager.class)
public class BaseWidgetProviderTest {

    /**
     * A device has one widget manager; Robolectric makes one per context (the locale-wrapped ones too).
     * A partial update is applied over what the widget shows, as a host does.
     */
    @Implements(AppWidgetManager.class)
    public static class OneAppWidgetManager extends ShadowAppWidgetManager {
        @Implementation
        protected static AppWidgetManager getInstance(Context context) {
            // Every context, wrapped or not, gets the application's widget manager, hence one
            // shadow holding all widgets.
            return (AppWidgetManager) RuntimeEnvironment.getApplication().getSystemService(Context.APPWIDGET_SERVICE);
        }

        @Implementation
        protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
            // Reapplying onto the existing view keeps what the partial update leaves untouched;
            // replacing the view would lose the rest.
            views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
        }
    }

    /**
     * PROVIDERS and LAYOUTS are parallel: index i is one size and its layout, 0..3 for 4x1..4x4
     * and 4..7 for 5x1..5x4.
     */
    static final Class[] PROVIDERS = {WidgetTransparentProvider_4x1.class, WidgetTransparentProvider_4x2.class,
            WidgetTransparentProvider_4x3.class, WidgetTransparentProvider_4x4.class, WidgetTransparentProvider_5x1.class,
            WidgetTransparentProvider_5x2.class, WidgetTransparentProvider_5x3.class, WidgetTransparentProvider_5x4.class};
    static final int[] LAYOUTS = {R.layout.view_widget_transparent_4x1, R.layout.view_widget_transparent_4x2,
            R.layout.view_widget_transparent_4x3, R.layout.view_widget_transparent_4x4, R.layout.view_widget_transparent_5x1,
            R.layout.view_widget_transparent_5x2, R.layout.view_widget_transparent_5x3, R.layout.view_widget_transparent_5x4};

    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));

    /** Set up, in °C and 24 h, the places saved (at Tokyo) and, from updatedTime on, Tokyo's forecast. */
    public static void setUpApp(Context context, long updatedTime, String... places) {
        // "true" marks the app as set up; with "false" widgets draw nothing, as
        // beforeSetupNothingIsDrawn… checks.
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", context);
        PreferenceHelper.saveStringSPR("KEY_TEMPERATURE", "false", context);
        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "false", context);
        ArrayList<Address> addresses = new ArrayList<>();
        for (String place : places) {
            Address address = new Address();
            address.setFormatted_address(place);
            // Every place gets the same coordinates.
            address.setGeometry(new Geometry(new Location(35.6762, 139.6503)));
            addresses.add(address);
        }
        Preference.saveAddressList(context, addresses);
        // Zero or less stores no forecast, leaving the places without weather.
        if (updatedTime > 0) {
            WeatherEntity weather = WeatherUtils.parseWeather(forecast());
            weather.setUpdatedTime(updatedTime);
            // The forecast is stored under "Tokyo, Japan" whatever places were passed.
            ApplicationModules.getInstants().saveWeatherData(context, "Tokyo, Japan", weather);
        }
    }

    /** 68 °F now; hour i at 32 + 9i °F (5i °C); day i up to 50 + 9i °F (10 + 5i °C). */
    static String forecast() {
        // Start of the current hour in epoch seconds: milliseconds are cut to whole hours, then
        // scaled to seconds, so 10:37:15 becomes 10:00:00.
        long t0 = System.currentTimeMillis() / 3600000L * 3600L;
        StringBuilder hours = new StringBuilder();
        StringBuilder days = new StringBuilder();
        // Twelve hourly entries, one hour apart from t0.
        for (int i = 0; i < 12; i++) {
            hours.append(i == 0 ? "" : ",").append("{\"time\":").append(t0 + 3600L * i)
                    .append(",\"icon\":\"rain\",\"temperature\":").append(32 + 9 * i).append('}');
        }
        // Eight daily entries, one day apart; the minimum of 14 °F is −10 °C, as tv_temp_min
        // shows.
        for (int i = 0; i < 8; i++) {
            days.append(i == 0 ? "" : ",").append("{\"time\":").append(t0 + 86400L * i)
                    .append(",\"icon\":\"snow\",\"temperatureMax\":").append(50 + 9 * i)
                    .append(",\"temperatureMin\":14,\"moonPhase\":\"0.5\"}");
        }
        // Current values the larger widgets show: humidity 0.63 as "63%", precipProbability 0.4 as
        // "(Rain) 40%", windSpeed 10 as "16 km/h".
        return "{\"timezone\":\"Asia/Tokyo\",\"offset\":\"9\",\"currently\":{\"summary\":\"Rain\",\"icon\":\"rain\","
                + "\"temperature\":68,\"humidity\":0.63,\"uvIndex\":2,\"precipType\":\"rain\",\"precipProbability\":\"0.4\","
                + "\"windSpeed\":10},\"hourly\":{\"data\":[" + hours + "]},\"daily\":{\"data\":[" + days + "]}}";
    }

    public static String text(View root, int id) {
        // Throws if the id is missing or the view is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static void click(View view) {
        view.performClick();
        // Idling runs the broadcast or handler the click posted, so the redraw is visible when
        // click returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The provider is installed, and is the only one redrawing: a device sends an explicit update to
     * its component, Robolectric also to every receiver whose filter takes it.
     */
    public static void install(Context context, Class provider) {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(context, provider);
        shadowOf(AppWidgetManager.getInstance(context)).addInstalledProvider(info);
        Application app = RuntimeEnvironment.getApplication();
        for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE))) {
            // An exact class comparison: every other update receiver, subclasses included, is
            // unregistered.
            if (receiver.getClass() != provider) {
                app.unregisterReceiver(receiver);
            }
        }
    }

    @Before
    public void setUp() {
        // Tokyo has a current forecast; Paris, the second place, has none.
        setUpApp(context, System.currentTimeMillis(), "Tokyo, Japan", "Paris, France");
    }

    private View widget(int size) {
        int id = widgets.createWidget(PROVIDERS[size], LAYOUTS[size]);
        // Idling lets the provider's posted redraw finish before the view is read.
        shadowOf(Looper.getMainLooper()).idle();
        return widgets.getViewFor(id);
    }

    private static String tokyo(String pattern) {
        // Formatting in Tokyo's zone, the forecast's zone, makes expected clocks and dates match
        // the widget whatever the device zone.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        return format.format(new Date());
    }

    @Test
    public void eachSizeDrawsLocationDateClockAndWeatherInTheChosenUnit() {
        for (int size = 0; size < 8; size++) {
            // The clock is read before and after creation, so a minute turning over between them
            // is accepted.
            String clock = tokyo("HH:mm");
            View view = widget(size);
            assertEquals("Tokyo, Japan", text(view, R.id.tv_address_name));
            assertEquals("20", text(view, R.id.tv_temp));
            assertEquals("-10", text(view, R.id.tv_temp_min));
            assertTrue(Arrays.asList(clock, tokyo("HH:mm")).contains(text(view, R.id.tv_widget_hour)));
            long now = System.currentTimeMillis();
            // The date must end with the location's date at Tokyo's nine-hour offset, taken from
            // the forecast's "offset".
            assertTrue(text(view, R.id.tv_widget_date).endsWith(DateFormatter.formatLocalDate(context, now, 9 * 3600000)));
            // Indices 0 and 4 are the one-row sizes, which show no humidity, rain or wind.
            if (size % 4 > 0) {
                assertEquals("63%", text(view, R.id.tv_humidity));
                assertEquals("(Rain) 40%", text(view, R.id.tv_rain_probability));
                assertEquals("16 km/h", text(view, R.id.tv_wind));
            }
        }
        // Switches to °F and a 12-hour clock.
        PreferenceHelper.saveStringSPR("KEY_TEMPERATURE", "true", context);
        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "true", context);
        String clock = tokyo("hh:mm");
        View view = widget(5);
        // The °F reading is shown unconverted.
        assertEquals("68", text(view, R.id.tv_temp));
        assertTrue(Arrays.asList(clock, tokyo("hh:mm")).contains(text(view, R.id.tv_widget_hour)));
        // The AM/PM marker for Tokyo's time.
        assertEquals(tokyo("a"), text(view, R.id.tv_time_type));
    }

    @Test
    public void theDateIsTheLocationsWhateverTheDeviceClock() {
        TimeZone device = TimeZone.getDefault();
        // The device's clock is a day apart from Tokyo's.
        TimeZone.setDefault(TimeZone.getTimeZone(Integer.parseInt(tokyo("H")) < 21 ? "Etc/GMT+12" : "Etc/GMT-14"));
        try {
            // Weekday and date are both taken at Tokyo's time.
            String date = tokyo("EEE") + ", " + DateFormatter.formatLocalDate(context, System.currentTimeMillis(), 9 * 3600000);
            assertEquals(date, text(widget(1), R.id.tv_widget_date));
        } finally {
            TimeZone.setDefault(device);
        }
    }

    @Test
    public void beforeSetupNothingIsDrawnAndWithoutLocationsTheEmptyViewShows() {
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "false", context);
        // Not set up: the address field stays empty.
        assertEquals("", text(widget(0), R.id.tv_address_name));

        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", context);
        Preference.saveAddressList(context, new ArrayList<Address>());
        // Set up but with no places: the empty view shows.
        assertEquals("Location not found", text(widget(0), R.id.tv_location_not_found));
    }

    @Test
    public void nextAndPreviousStepRoundTheLocations() {
        // Installed so button broadcasts reach only this provider.
        install(context, WidgetTransparentProvider_4x2.class);
        int id = widgets.createWidget(WidgetTransparentProvider_4x2.class, R.layout.view_widget_transparent_4x2);
        String[] expected = {"Paris, France", "Tokyo, Japan", "Paris, France"};
        int[] buttons = {R.id.iv_next_widget, R.id.iv_next_widget, R.id.iv_previous_widget};
        // Next steps Tokyo to Paris and wraps back to Tokyo; previous from Tokyo wraps to Paris.
        for (int i = 0; i < 3; i++) {
            click(widgets.getViewFor(id).findViewById(buttons[i]));
            assertEquals(expected[i], text(widgets.getViewFor(id), R.id.tv_address_name));
        }
        // Paris has no forecast yet: dashes.
        assertEquals("--", text(widgets.getViewFor(id), R.id.tv_temp));
    }

    private String row(RemoteViewsService.RemoteViewsFactory factory, int id) {
        return row(factory, 0, id);
    }

    private String row(RemoteViewsService.RemoteViewsFactory factory, int position, int id) {
        // The row is applied into a throwaway parent to read its text.
        View row = factory.getViewAt(position).apply(context, new FrameLayout(context));
        return text(row, id);
    }

    /** The address that a tap on the row hands on: a list row, as the widget host applies it. */
    private String tappedAddress(RemoteViewsService.RemoteViewsFactory factory) {
        RemoteViews views = factory.getViewAt(0);
        // As a collection child, the row's fill-in intent is kept as a view tag under the
        // framework id fillInIntent rather than wired as a click; the tag object's mFillIntent
        // holds the intent whose ADDRESS_ID is read.
        views.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        View row = views.apply(context, new FrameLayout(context));
        int fillInIntent = Resources.getSystem().getIdentifier("fillInIntent", "id", "android");
        return ReflectionHelpers.<Intent>getField(row.getTag(fillInIntent), "mFillIntent").getStringExtra("ADDRESS_ID");
    }

    private RemoteViewsService.RemoteViewsFactory factory(Class<? extends RemoteViewsService> service, int id) {
        // The widget id tells the service which widget's location and page to list.
        Intent intent = new Intent(context, service).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(service).onGetViewFactory(intent);
        // onCreate loads the rows before the first getViewAt.
        factory.onCreate();
        return factory;
    }

    @Test
    public void rowTapsTurnTheListPages() throws Exception {
        int id = widgets.createWidget(WidgetTransparentProvider_4x3.class, R.layout.view_widget_transparent_4x3);
        RemoteViewsService.RemoteViewsFactory hourly = factory(WidgetHourlyService.class, id);
        RemoteViewsService.RemoteViewsFactory daily = factory(WidgetTransparentDailyService.class, id);
        // The first hour's 32 °F is 0 °C; the first day's 50 °F maximum is 10 °C.
        assertEquals("0", row(hourly, R.id.tv_temp_max_item_widget_hourly));
        assertEquals("10", row(daily, R.id.tv_temp_max_item_widget_hourly));
        BaseWidgetProvider provider = new WidgetTransparentProvider_4x3();

        // A tap on an hour: the next five hours.
        provider.createBroadcastIntent(context, id, "com.valbevia.weather.forecast.WIDGET_HOURLY_NEXT").send();
        shadowOf(Looper.getMainLooper()).idle();
        // The factories reload only when onDataSetChanged is called, as a host would after the
        // broadcast.
        hourly.onDataSetChanged();
        daily.onDataSetChanged();
        // The hourly list moved five hours on: hour 5, at 77 °F, is 25 °C; the daily list is
        // untouched.
        assertEquals("25", row(hourly, R.id.tv_temp_max_item_widget_hourly));
        assertEquals("10", row(daily, R.id.tv_temp_max_item_widget_hourly));

        // Days: the last page's five rows end on the last day, then back to the first.
        String[] pages = {"25", "10"};
        String[] lastRows = {"45", "30"};
        // With eight days and five rows, the second page shows days 3 to 7 (77 °F and 113 °F, 25
        // and 45 °C) rather than running past the end; the next step returns to days 0 to 4 (10
        // and 30 °C).
        for (int page = 0; page < 2; page++) {
            provider.createBroadcastIntent(context, id, "com.valbevia.weather.forecast.WIDGET_DAILY_NEXT").send();
            shadowOf(Looper.getMainLooper()).idle();
            daily.onDataSetChanged();
            assertEquals(pages[page], row(daily, R.id.tv_temp_max_item_widget_hourly));
            assertEquals(lastRows[page], row(daily, 4, R.id.tv_temp_max_item_widget_hourly));
        }

        // Five days or fewer fill one page.
        WeatherEntity weather = ApplicationModules.getInstants().getWeatherData(context, "Tokyo, Japan");
        // Dropping days 5 to 7 leaves five, so row 4 is day 4, at 86 °F, 30 °C.
        weather.getDaily().getData().subList(5, 8).clear();
        ApplicationModules.getInstants().saveWeatherData(context, "Tokyo, Japan", weather);
        daily.onDataSetChanged();
        assertEquals("30", row(daily, 4, R.id.tv_temp_max_item_widget_hourly));
    }

    @Test
    public void rowTapsCarryTheLocationShownAndARefreshKeepsTheWidgetDrawn() {
        // Paris gets a forecast so its rows exist.
        ApplicationModules.getInstants().saveWeatherData(context, "Paris, France", WeatherUtils.parseWeather(forecast()));
        install(context, WidgetTransparentProvider_4x3.class);
        int id = widgets.createWidget(WidgetTransparentProvider_4x3.class, R.layout.view_widget_transparent_4x3);
        RemoteViewsService.RemoteViewsFactory daily = factory(WidgetTransparentDailyService.class, id);
        // The tapped row carries the location the widget shows.
        assertEquals("Tokyo, Japan", tappedAddress(daily));
        click(widgets.getViewFor(id).findViewById(R.id.iv_next_widget));
        daily.onDataSetChanged();
        assertEquals("Paris, France", tappedAddress(daily));

        widgets.setAlwaysRecreateViewsDuringUpdate(true); // as a host drawing the widget anew
        // Because the view is rebuilt from each update, the name staying Paris shows the refresh's
        // update itself sets the shown location.
        click(widgets.getViewFor(id).findViewById(R.id.iv_refresh_widget));
        assertEquals("Paris, France", text(widgets.getViewFor(id), R.id.tv_address_name));
    }

    @Test
    public void tapsOpenCalendarAlarmTheAppOrTheWidgetSettings() {
        // Tall enough for the layout with the gear.
        SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", 110);
        int id = widgets.createWidget(WidgetTransparentProvider_4x1.class, R.layout.view_widget_transparent_4x1_s8);
        View view = widgets.getViewFor(id);

        // By default, taps on the date and on the hour both open SettingActivity with the shown
        // location.
        click(view.findViewById(R.id.tv_widget_date));
        click(view.findViewById(R.id.tv_widget_hour));
        for (int i = 0; i < 2; i++) {
            // Read in the order started: date first, then hour.
            Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());
            assertEquals("Tokyo, Japan", settings.getStringExtra("KEY_LOCATION_WIDGET"));
        }

        WidgetSettings.setOpenCalendarWhenClickDate(context, true);
        WidgetSettings.setOpenAlarmWhenClickTime(context, true);
        click(view.findViewById(R.id.tv_widget_date));
        Intent calendar = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, calendar.getAction());
        // A calendar view intent at a time.
        assertTrue(calendar.getDataString().startsWith("content://com.android.calendar/time/"));
        click(view.findViewById(R.id.tv_widget_hour));
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());

        click(view.findViewById(R.id.rl_widget));
        Intent app = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), app.getComponent().getClassName());
        // The action is the widget id as text.
        assertEquals(String.valueOf(id), app.getAction());
        assertEquals("Tokyo, Japan", app.getStringExtra("KEY_LOCATION_WIDGET"));

        assertEquals(View.VISIBLE, view.findViewById(R.id.iv_widget_setting).getVisibility());
        click(view.findViewById(R.id.iv_widget_setting));
        Intent gear = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), gear.getComponent().getClassName());
        // The extra's key and value are the same string.
        assertEquals("OPEN_WIDGET_SETTINGS", gear.getStringExtra("OPEN_WIDGET_SETTINGS"));

        WidgetSettings.setShowSettingOnWidget(context, false);
        // A widget drawn after the change has no gear.
        id = widgets.createWidget(WidgetTransparentProvider_4x1.class, R.layout.view_widget_transparent_4x1_s8);
        assertEquals(View.GONE, widgets.getViewFor(id).findViewById(R.id.iv_widget_setting).getVisibility());
    }

    @Test
    public void resizingPicksTheLayout() {
        install(context, WidgetTransparentProvider_4x2.class);
        int id = widgets.createWidget(WidgetTransparentProvider_4x2.class, R.layout.view_widget_transparent_4x2);
        // Each maximum height maps to one layout variant, named by the root view's tag: 150 to the
        // plain layout, 200 to _hl, 230 to _s8, 280 to _note8.
        int[] heights = {150, 200, 230, 280};
        String[] layouts = {"", "_hl", "_s8", "_note8"};
        for (int i = 0; i < 4; i++) {
            Bundle options = new Bundle();
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, heights[i]);
            // The provider is called directly, as the host does on a resize.
            new WidgetTransparentProvider_4x2().onAppWidgetOptionsChanged(context, AppWidgetManager.getInstance(context), id, options);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("view_widget_transparent_4x2" + layouts[i], widgets.getViewFor(id).getTag());
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void opacityComesFromTheWidgetSettings() {
        WidgetSettings.setTransparentWidgetOpacity(context, 0.5f);
        ImageView background = widget(0).findViewById(R.id.iv_background_widget);
        // 0.5 × 255 = 127.5, so 128 within one.
        assertEquals(128, Color.alpha(((BitmapDrawable) background.getDrawable()).getBitmap().getPixel(0, 0)), 1);
    }
}
