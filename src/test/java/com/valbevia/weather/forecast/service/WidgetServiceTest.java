/*
 * Checks the widget refresh. A tap on the refresh button swaps the button for a spinner.
 * WidgetService's work, run on a worker thread while the main looper is advanced, then fetches the
 * forecast, stores it and redraws the widget with the button back.
 * BaseWidgetProviderTest.OneAppWidgetManager replaces the widget manager so every context reaches
 * the same shadow. The fetch test is skipped unless the weather.server property names a server.
 */
package com.valbevia.weather.forecast.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assume.assumeFalse;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.valbevia.weather.forecast.R;
import com.valbevia.weather.forecast.database.ApplicationModules;
import com.valbevia.weather.forecast.formatting.WeatherUtils;
import com.valbevia.weather.forecast.models.weather.WeatherEntity;
import com.valbevia.weather.forecast.widgets.base.BaseWidgetProviderTest;
import com.valbevia.weather.forecast.widgets.transparent.WidgetTransparentProvider_4x2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BaseWidgetProviderTest.OneAppWidgetManager.class)
public class WidgetServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Runs one refresh job as the job scheduler would, the main looper turning meanwhile. */
    private Thread refresh(String addressId) throws InterruptedException {
        WidgetService service = Robolectric.setupService(WidgetService.class);
        // The action extra carries the same string as key and value; ADDRESS_ID names the place to
        // refresh.
        Intent work = new Intent().putExtra("com.valbevia.weather.forecastWIDGET_REFRESH", "com.valbevia.weather.forecastWIDGET_REFRESH")
                .putExtra("ADDRESS_ID", addressId);
        Thread worker = new Thread(() -> service.onHandleWork(work));
        worker.start();
        // At most 300 rounds of 100 ms simulated and 30 ms real time, so a hung refresh ends the
        // loop rather than the test.
        for (int i = 0; i < 300 && worker.isAlive(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(30);
        }
        // A last idle runs the redraw the finished work posted.
        shadowOf(Looper.getMainLooper()).idle();
        // The thread is returned so the caller can check the work ended within the bound.
        return worker;
    }

    @Test
    public void theRefreshButtonFetchesTheForecastWithTheSpinnerShowing() throws Exception {
        assumeFalse(System.getProperty("weather.server", "").isEmpty());
        // Tokyo's forecast is two hours old.
        BaseWidgetProviderTest.setUpApp(context, System.currentTimeMillis() - 2 * 3600000L, "Tokyo, Japan");
        // Only this provider receives the update broadcasts, so the redraw reaches this widget
        // alone.
        BaseWidgetProviderTest.install(context, WidgetTransparentProvider_4x2.class);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        int id = widgets.createWidget(WidgetTransparentProvider_4x2.class, R.layout.view_widget_transparent_4x2);
        // The cached 68 °F shown as 20 °C.
        assertEquals("20", BaseWidgetProviderTest.text(widgets.getViewFor(id), R.id.tv_temp));

        BaseWidgetProviderTest.click(widgets.getViewFor(id).findViewById(R.id.iv_refresh_widget));
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.iv_refresh_widget_animation).getVisibility());
        assertEquals(View.GONE, widgets.getViewFor(id).findViewById(R.id.iv_refresh_widget).getVisibility());

        assertFalse(refresh("Tokyo, Japan").isAlive());
        WeatherEntity weather = ApplicationModules.getInstants().getWeatherData(context, "Tokyo, Japan");
        // Updated within the last minute, so the forecast was fetched.
        assertEquals(0, System.currentTimeMillis() - weather.getUpdatedTime(), 60000);
        View view = widgets.getViewFor(id);
        // The expected value rounds twice: first the fetched °F to whole degrees, then the
        // converted °C.
        assertEquals(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weather.getCurrently().getTemperature())))),
                BaseWidgetProviderTest.text(view, R.id.tv_temp));
        assertEquals(View.GONE, view.findViewById(R.id.iv_refresh_widget_animation).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.iv_refresh_widget).getVisibility());
    }

    @Test
    public void aRefreshOfAnUnknownAddressEndsTheWait() throws Exception {
        // Zero saves no forecast, so only the address list exists.
        BaseWidgetProviderTest.setUpApp(context, 0, "Tokyo, Japan");
        // An address not in the list must end the work instead of leaving it waiting until the
        // loop gives up.
        assertFalse(refresh("Atlantis").isAlive());
    }
}
