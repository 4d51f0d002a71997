/*
 * Exercises the widget guide screens. The gallery lists the widgets, and a card opens a four-page
 * guide whose last button closes it again. The settings screen stores its switches and the opacity
 * in WidgetSettings and asks the placed widgets to redraw. Each click is followed by idling the
 * main looper, so posted fragment transactions and handlers have run before anything is checked.
 */
package com.valbevia.weather.forecast.widget_guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valbevia.weather.forecast.R;
import com.valbevia.weather.forecast.widgets.WidgetSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WidgetGuideTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static void click(View view) {
        view.performClick();
        // Clicks may post work, such as fragment changes, to the main looper; idling runs it
        // before the caller's assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void galleryOpensTheGuideWhoseNextWalksFourStepsAndCloses() {
        AppWidgetsGuideActivity activity = Robolectric.buildActivity(AppWidgetsGuideActivity.class).setup().get();
        RecyclerView grid = activity.findViewById(R.id.rv_app_widgets);
        assertEquals(16, grid.getAdapter().getItemCount());
        // A RecyclerView creates no child views until measured and laid out, so without these
        // calls getChildAt would return null.
        grid.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 720, 1200);
        // The second card, at position 1, is the 4x2 widget.
        View card = grid.getChildAt(1);
        assertEquals("Widget [4x2]", ((TextView) card.findViewById(R.id.tv_widget_name)).getText().toString());

        click(card);
        assertEquals("How to add a widget", activity.getSupportActionBar().getTitle().toString());
        ViewPager pager = activity.findViewById(R.id.pager_widget_guide);
        TextView next = activity.findViewById(R.id.tv_next_guide);
        assertEquals(4, pager.getAdapter().getCount());
        // Three Next taps move the pager to pages 1, 2 and 3; on the last page the label turns to
        // "OK, got it".
        for (int step = 1; step <= 3; step++) {
            assertEquals("Next", next.getText().toString());
            click(activity.findViewById(R.id.ll_next_page));
            assertEquals(step, pager.getCurrentItem());
        }
        assertEquals("OK, got it", next.getText().toString());

        // The fourth tap removes the guide fragment and goes back to the gallery without finishing
        // the activity.
        click(activity.findViewById(R.id.ll_next_page));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("AppWidgetsGuideFragment"));
        assertEquals("Widgets", activity.getSupportActionBar().getTitle().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void settingsSwitchesAndOpacityAreStoredAndWidgetsAsked() {
        AppWidgetSettingActivity activity = Robolectric.buildActivity(AppWidgetSettingActivity.class).setup().get();
        // One placed widget, so that "update the widgets" has someone to tell.
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(context, "com.valbevia.weather.forecast.widgets.transparent.WidgetTransparentProvider_4x1");
        // Bound under id 7 so the apply's update broadcast has a provider to target.
        shadowOf(AppWidgetManager.getInstance(activity)).addBoundWidget(7, info);
        SwitchCompat showSetting = activity.findViewById(R.id.switch_show_setting_on_widget);
        // Showing the gear on the widget is on by default.
        assertTrue(showSetting.isChecked());

        // Each switch stores its value as soon as it changes, with no apply step.
        showSetting.setChecked(false);
        ((SwitchCompat) activity.findViewById(R.id.switch_open_calendar)).setChecked(true);
        ((SwitchCompat) activity.findViewById(R.id.switch_open_alarm)).setChecked(true);
        assertFalse(WidgetSettings.isShowSettingOnWidget(context));
        assertTrue(WidgetSettings.isOpenCalendarWhenClickDate(context));
        assertTrue(WidgetSettings.isOpenAlarmWhenClickTime(context));

        click(activity.findViewById(R.id.rl_change_opacity));
        assertEquals("Change widget opacity", activity.getSupportActionBar().getTitle().toString());
        SeekBar seekBar = activity.findViewById(R.id.seek_bar_opacity);
        // The bar starts at 5.
        assertEquals(5, seekBar.getProgress());
        seekBar.setProgress(60);
        // Progress 60 previews as alpha 0.6.
        assertEquals(0.6f, activity.findViewById(R.id.iv_background_preview).getAlpha(), 0.001f);
        // Cleared so that the first broadcast read below is the one the apply sends.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        click(activity.findViewById(R.id.btn_apply));
        assertEquals(0.6f, WidgetSettings.getTransparentWidgetOpacity(context), 0.001f);
        assertEquals("Widget opacity applied", ShadowToast.getTextOfLatestToast());
        // The update is explicit, addressed to the bound widget's provider.
        Intent update = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, update.getAction());
        assertEquals(info.provider, update.getComponent());

        // Back leaves the opacity page for the settings page.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Widget settings", activity.getSupportActionBar().getTitle().toString());
    }
}
