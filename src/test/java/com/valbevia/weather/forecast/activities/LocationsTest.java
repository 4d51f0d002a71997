/*
 * Drives the real main screen, My locations and the search screen under Robolectric. Robolectric
 * only records each started activity, so the test builds each next screen from the recorded intent
 * and hands results back by hand with shadow receiveResult. Saved places go straight into
 * preferences before MainActivity is built, and the pager's page count is checked after each
 * return. The first test runs offline. The second needs the weather.server system property.
 * openMyLocations must run before returnTo, because it stores the intent that returnTo passes back
 * to main.
 */
package com.valbevia.weather.forecast.activities;

import static com.valbevia.weather.forecast.TestHelpers.idle;
import static com.valbevia.weather.forecast.TestHelpers.place;
import static com.valbevia.weather.forecast.TestHelpers.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.valbevia.weather.forecast.MainActivity;
import com.valbevia.weather.forecast.R;
import com.valbevia.weather.forecast.database.ApplicationModules;
import com.valbevia.weather.forecast.database.Preference;
import com.valbevia.weather.forecast.database.PreferenceHelper;
import com.valbevia.weather.forecast.formatting.PlaceStorage;
import com.valbevia.weather.forecast.formatting.WeatherUtils;
import com.valbevia.weather.forecast.models.Location.Address;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;


/** My locations (pick, edit, current-location toggle, add) and the location search, from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class LocationsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Intent of the latest My locations launch. openMyLocations sets it and returnTo reads it, so
     * it only ever holds the most recent one.
     */
    private Intent myLocationsIntent;

    @Test
    public void myLocationsPicksDeletesTogglesAndAdds() throws Exception {
        // Current location is on and a current address is stored, so the pager gets a
        // current-location page ahead of the saved places; this is why four pages are expected
        // below.
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, context);
        PreferenceHelper.saveObjectSPR(place("New York, United States", 40.71, -74.0), "KEY_OBJECT_ADDRESS", context);
        Preference.saveAddress(context, place("Paris, France", 48.85, 2.35));
        Preference.saveAddress(context, place("Tokyo, Japan", 35.68, 139.69));
        // setup() takes the activity through create, start, resume and visible, but the pager's
        // adapter is set later, so the looper is turned until it appears.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.pager);
        runUntil(() -> pager.getAdapter() != null);
        assertEquals(4, pager.getAdapter().getCount()); // ad page, current location, Paris, Tokyo

        MyLocationActivity my = openMyLocations(main);
        RecyclerView list = my.findViewById(R.id.rv_my_location);
        idle(2000); // the banner gets no fill and is hidden: the Add row stays at the bottom, under the list
        // Checks that the list is laid out (height above zero) and that the Add row's top sits at
        // or below the list's bottom.
        assertTrue(list.getHeight() > 0 && my.findViewById(R.id.ll_add_location).getTop() >= list.getBottom());
        assertTrue(((ToggleButton) my.findViewById(R.id.tg_current_location)).isChecked());
        assertEquals("Paris, France", rowText(list, 0));
        assertEquals("Tokyo, Japan", rowText(list, 1));
        // Tapping row 1 (Tokyo) finishes My locations and selects that place: with the ad page at
        // 0 and current location at 1, Tokyo is pager index 3.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.ll_my_location).performClick();
        returnTo(main, my);
        assertEquals(3, pager.getCurrentItem());
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // openMyLocations asserted the drawer was locked closed, so coming back must unlock it
        // again.
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START));

        my = openMyLocations(main);
        my.findViewById(R.id.ll_add_location).performClick();
        // Add only records the intent here; request code 115 is pinned because receiveResult later
        // uses this same intent to route the picked place back.
        ShadowActivity.IntentForResult add = shadowOf(my).getNextStartedActivityForResult();
        assertEquals(SearchLocationActivity.class.getName(), add.intent.getComponent().getClassName());
        assertEquals(115, add.requestCode);
        my.findViewById(R.id.iv_edit_location).performClick();
        // The list is looked up again after entering edit mode, and the looper is turned 200 ms so
        // row 0 (Paris) is bound before its checkbox is ticked.
        list = my.findViewById(R.id.rv_my_location);
        idle(200);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cb_my_location).performClick();
        my.findViewById(R.id.iv_delete_location).performClick();
        // Delete writes through to the saved places at once, leaving only Tokyo.
        assertEquals(1, Preference.getAddressList(context).size());
        assertEquals("Tokyo, Japan", Preference.getAddressList(context).get(0).getFormatted_address());
        // Turning the toggle off clears the KEY_CURRENT_LOCATION preference straight away, before
        // the screen is left.
        my.findViewById(R.id.tg_current_location).performClick();
        assertFalse(PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context));
        returnTo(main, my);
        assertEquals(2, pager.getAdapter().getCount()); // ad page, Tokyo

        // Nothing left to show: leaving is refused with a message.
        my = openMyLocations(main);
        // The same edit-and-delete path removes Tokyo, leaving no saved place while current
        // location is off.
        my.findViewById(R.id.iv_edit_location).performClick();
        list = my.findViewById(R.id.rv_my_location);
        idle(200);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cb_my_location).performClick();
        my.findViewById(R.id.iv_delete_location).performClick();
        // Back must be refused: the activity stays open and shows the txt_detele_back toast.
        back(my);
        assertFalse(my.isFinishing());
        assertEquals(context.getString(R.string.txt_detele_back), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchFindsLocallyThenOnTheServerAndThePickedPlaceGetsAPage() throws Exception {
        String server = System.getProperty("weather.server", "");
        // An unset property skips the test rather than failing it, so it runs only where a server
        // is configured.
        assumeFalse(server.isEmpty());
        PlaceStorage.insertFamousCities(context, WeatherUtils.readFamousCities(context, "Famous_Cities"));
        PlaceStorage.seedLocalCities(context, "United States");
        // Both tables are filled asynchronously; the wait covers both, because the queries below
        // hit famous cities (Munich) and local ones (Houston).
        runUntil(() -> !ApplicationModules.getInstants().getLocalCities(context).isEmpty()
                && !ApplicationModules.getInstants().getFamousCities(context).isEmpty());
        Preference.saveAddress(context, place("Paris, France", 48.85, 2.35));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.pager);
        runUntil(() -> pager.getAdapter() != null);
        // Two pages: the ad page and Paris, since current location is off in this test.
        assertEquals(2, pager.getAdapter().getCount());
        MyLocationActivity my = openMyLocations(main);
        my.findViewById(R.id.ll_add_location).performClick();
        ShadowActivity.IntentForResult add = shadowOf(my).getNextStartedActivityForResult();
        // The search screen is built from the exact intent My locations recorded, so it gets the
        // same extras as a real launch.
        SearchLocationActivity search = Robolectric.buildActivity(SearchLocationActivity.class, add.intent).setup().get();
        EditText input = search.findViewById(R.id.et_search_location);
        ListView results = search.findViewById(R.id.lv_search_location);
        // Named online because clicking it asks the server; it is visible while the box has text
        // and gone once it is emptied.
        View online = search.findViewById(R.id.tv_recent_address_searched);

        input.setText("munich"); // a famous city
        runUntil(() -> results.getCount() == 1);
        assertEquals("Munich, Germany", ((Address) results.getItemAtPosition(0)).getFormatted_address());
        assertEquals(View.VISIBLE, online.getVisibility());
        input.setText(" munich "); // spaces around: the server, asked "munich", still answers in time
        Thread.sleep(1000); // the local search, after its pause
        idle(100);
        assertEquals(1, results.getCount());
        // Uptime advances with each idle call, 100 ms per runUntil step, so the under-10000 bound
        // below allows about 100 steps for the server's second row.
        long asked = SystemClock.uptimeMillis();
        online.performClick();
        // Two rows: the local Munich plus the server's answer.
        runUntil(() -> results.getCount() == 2);
        assertTrue(SystemClock.uptimeMillis() - asked < 10000);
        input.setText("housto"); // a local city of the country
        runUntil(() -> results.getCount() == 1 && ((Address) results.getItemAtPosition(0)).getFormatted_address().startsWith("Houston"));
        // Clearing the box empties the results and hides online at once, with no looper turn
        // needed.
        input.setText("");
        assertEquals(0, results.getCount());
        assertEquals(View.GONE, online.getVisibility());
        input.setText("Atlantis"); // found nowhere
        runUntil(() -> search.getString(R.string.lbl_no_result_found).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, results.getCount());

        // The server does not answer: after 10 s the local search runs again and asks the server anew.
        System.setProperty("weather.server", "http://127.0.0.1:1");
        input.setText("Reykjavik");
        // The dead address is set only until the progress bar shows the request is out; restoring
        // it means the retry after 10 s reaches the real server, well within runUntil's 30 s.
        runUntil(() -> search.findViewById(R.id.progressBar).getVisibility() == View.VISIBLE);
        System.setProperty("weather.server", server);
        runUntil(() -> results.getCount() == 1);
        assertEquals("Reykjavik, Capital Region, Iceland", ((Address) results.getItemAtPosition(0)).getFormatted_address());

        // The row view is built through the adapter directly, and clicking its ll_item_search must
        // finish search with RESULT_OK.
        results.getAdapter().getView(0, null, results).findViewById(R.id.ll_item_search).performClick();
        assertTrue(search.isFinishing());
        ShadowActivity shadowSearch = shadowOf(search);
        assertEquals(Activity.RESULT_OK, shadowSearch.getResultCode());
        // Passing add.intent lets the shadow match request 115, so My locations gets the picked
        // place as its result.
        shadowOf(my).receiveResult(add.intent, Activity.RESULT_OK, shadowSearch.getResultIntent());
        assertEquals(2, ((RecyclerView) my.findViewById(R.id.rv_my_location)).getAdapter().getItemCount());
        returnTo(main, my);
        // Ad page, Paris and Reykjavik.
        assertEquals(3, pager.getAdapter().getCount());
        // Index 1, because with current location off the list is just Paris, then Reykjavik.
        assertEquals("Reykjavik, Capital Region, Iceland",
                ApplicationModules.getAddressList(context).get(1).getFormatted_address());
    }

    private MyLocationActivity openMyLocations(MainActivity main) {
        main.openMyLocation();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));
        // Main's launch is only recorded: request code 110 is checked, and the intent is kept for
        // returnTo.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(110, started.requestCode);
        myLocationsIntent = started.intent;
        MyLocationActivity my = Robolectric.buildActivity(MyLocationActivity.class, started.intent).setup().get();
        // Turns 200 ms so list rows exist before callers read them through view holders.
        idle(200);
        return my;
    }

    /** Leaves My locations by Back unless a row tap already finished it, and hands the result to main. */
    private void returnTo(MainActivity main, MyLocationActivity my) {
        if (!my.isFinishing()) {
            back(my);
        }
        assertTrue(my.isFinishing());
        // receiveResult matches myLocationsIntent to request 110 and delivers whatever code and
        // data My locations set; the idle lets the pager rebuild.
        shadowOf(main).receiveResult(myLocationsIntent, shadowOf(my).getResultCode(), shadowOf(my).getResultIntent());
        idle(200);
    }

    private static void back(Activity activity) {
        // Calls onKeyDown directly with a key-down only, so just the activity's own key handling
        // runs and no key-up is sent.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private static String rowText(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not bound, which is why
        // callers idle first.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.tv_my_location)).getText().toString();
    }
}
