/*
 * Tests the radar screen under Robolectric: before each test a saved Paris address is in place,
 * `open()` starts `RadarActivity` for it and runs the main looper, and each check reads the shadow
 * web view, the screen texts and the stored radar layer. The layer is shared state kept through
 * `PreferenceHelper`. A test that needs one stores it before `open()`, and menu picks are checked
 * by reading it back. Page lifecycle callbacks are called by hand through the web view's
 * registered client. Connectivity is switched off through the `ConnectivityManager` shadow.
 */
package com.valbevia.weather.forecast.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.valbevia.weather.forecast.R;
import com.valbevia.weather.forecast.database.Preference;
import com.valbevia.weather.forecast.database.PreferenceHelper;
import com.valbevia.weather.forecast.models.Location.Address;
import com.valbevia.weather.forecast.models.Location.Geometry;
import com.valbevia.weather.forecast.models.Location.Location;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RadarActivityTest {

    /**
     * The activity reads its preferences through this same application, so values stored here
     * reach it.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test, so the activity always finds an address at 48.85, 2.35; the first
     * test expects exactly these numbers in the page script.
     */
    @Before
    public void saveAddress() {
        Address address = new Address("Paris, France", false);
        address.setGeometry(new Geometry(new Location(48.85, 2.35)));
        Preference.saveAddress(context, address);
    }

    private RadarActivity open() {
        // The extra names the saved address, and the test expects this name back in
        // `tv_address_radar`.
        Intent intent = new Intent(context, RadarActivity.class).putExtra("ADDRESS_NAME", "Paris, France");
        RadarActivity activity = Robolectric.buildActivity(RadarActivity.class, intent).setup().get();
        // Runs what the activity posted to the main looper during setup, so the page and the texts
        // are in place before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private ShadowWebView page(RadarActivity activity) {
        // The shadow records the last `loadDataWithBaseURL` and `loadUrl` calls and holds the
        // registered `WebViewClient`.
        return shadowOf((WebView) activity.findViewById(R.id.web_view_radar));
    }

    private String text(RadarActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens the drop menu and returns its rows, laid out. */
    private RecyclerView openMenu(RadarActivity activity) {
        activity.findViewById(R.id.iv_drop_menu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.rv_drop_menu);
        // A `RecyclerView` creates its rows only when laid out; width is fixed at 720 px and
        // height capped at 1200 px, so `getChildCount` then counts the rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 720, list.getMeasuredHeight());
        return list;
    }

    @Test
    public void opensTheMapPageForTheAddressAndStoredLayer() {
        // Stored before `open()` because the page is built at start from the stored layer;
        // `RAIN_SNOW` is expected to give overlay `rain` and label "Rain, snow".
        PreferenceHelper.setRadarType(context, "RAIN_SNOW");
        RadarActivity activity = open();

        // The HTML doubles as the failure message, so a failed check prints the page.
        String html = page(activity).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("lat: 48.85, lon: 2.35"));
        assertTrue(html.contains("W.setOverlay('rain');"));
        assertEquals("Paris, France", text(activity, R.id.tv_address_radar));
        assertEquals("Rain, snow", text(activity, R.id.tv_type_radar));
    }

    @Test
    public void pickingALayerStoresHighlightsAndScriptsIt() {
        RadarActivity activity = open();
        // The shadow web view runs no page lifecycle, so the finished page is reported by hand.
        page(activity).getWebViewClient().onPageFinished(activity.findViewById(R.id.web_view_radar), "about:blank");
        // No layer chosen yet: the menu stores and highlights the first one.
        RecyclerView list = openMenu(activity);
        // Eight layer rows; no layer was stored in this test, so the first row, `WIND`, is stored
        // on opening.
        assertEquals(8, list.getChildCount());
        assertEquals("WIND", PreferenceHelper.getRadarType(context));
        assertHighlighted(list, 0, R.drawable.ic_wind_active);

        // Row 2 is `TEMPERATURE`. The pick is sent to the loaded page as a `javascript:` URL
        // rather than by rebuilding it. Only the prefix up to the degree sign of the metric is
        // checked.
        list.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("TEMPERATURE", PreferenceHelper.getRadarType(context));
        assertTrue(page(activity).getLastLoadedUrl().startsWith("javascript:W.setOverlay('temp');\nW.overlays.temp.setMetric('°"));
        assertEquals("Temperature", text(activity, R.id.tv_type_radar));
        // A pick also closes the menu.
        assertEquals(View.GONE, activity.findViewById(R.id.fr_drop_menu_radar).getVisibility());

        // Reopened, the highlight follows the stored layer: row 2 is active and row 0 is back to
        // its plain icon.
        list = openMenu(activity);
        assertHighlighted(list, 2, R.drawable.ic_temperature_radar_active);
        assertEquals(R.drawable.ic_wind,
                shadowOf(((ImageView) list.getChildAt(0).findViewById(R.id.iv_type_map_radar)).getDrawable()).getCreatedFromResId());
    }

    /**
     * A highlighted row has its active icon resource and black label text.
     */
    private void assertHighlighted(RecyclerView list, int position, int activeIcon) {
        View row = list.getChildAt(position);
        ImageView icon = row.findViewById(R.id.iv_type_map_radar);
        assertEquals(activeIcon, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(context.getResources().getColor(R.color.black),
                ((TextView) row.findViewById(R.id.tv_type_map_radar)).getCurrentTextColor());
    }

    @Test
    public void reloadProgressTimeoutAndNoNetwork() {
        // `CLOUDS` opens the page, then `WAVES` is stored behind it, so the reload must read the
        // preference again rather than reuse the first layer.
        PreferenceHelper.setRadarType(context, "CLOUDS");
        RadarActivity activity = open();
        ShadowWebView page = page(activity);
        View progress = activity.findViewById(R.id.rl_progress);

        // Reload builds the page again from the stored layer.
        PreferenceHelper.setRadarType(context, "WAVES");
        activity.findViewById(R.id.btn_radar_reload).performClick();
        assertTrue(page.getLastLoadDataWithBaseURL().data.contains("W.setOverlay('waves');"));

        // A started load shows the progress until the page finishes or 90 s pass.
        WebView webView = activity.findViewById(R.id.web_view_radar);
        // Started by hand; the progress view shows and the web view is hidden while loading.
        page.getWebViewClient().onPageStarted(webView, "about:blank", null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(View.GONE, webView.getVisibility());
        // 89 s and then 2 s bracket the 90 s limit: still visible at 89 s, gone by 91 s.
        shadowOf(Looper.getMainLooper()).idleFor(89, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertEquals(View.GONE, progress.getVisibility());

        // Offline, a pick in an open menu is refused, and the menu does not open.
        RecyclerView list = openMenu(activity);
        // With no active network info the activity finds itself offline; the menu was opened
        // before this, so only the pick is refused.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        list.getChildAt(0).performClick();
        // The refused pick leaves the stored layer as it was.
        assertEquals("WAVES", PreferenceHelper.getRadarType(context));
        assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.iv_close_radar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cleared so the next toast read can only come from the drop-menu click below.
        ShadowToast.reset();
        activity.findViewById(R.id.iv_drop_menu).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.fr_drop_menu_radar).getVisibility());
        assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
    }
}
