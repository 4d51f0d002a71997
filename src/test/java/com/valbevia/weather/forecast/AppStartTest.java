/*
 * Runs the app's first start under Robolectric with native graphics on a fixed 360x640 dp screen,
 * and is skipped unless the weather.server property is set. It opens setup as the launcher would,
 * waits for the IP lookup to take effect, then taps Done. It takes the MainActivity intent that
 * setup started and builds MainActivity from that intent. It waits until a temperature is shown
 * before checking, drawing and printing anything.
 */
package com.valbevia.weather.forecast;

import static com.valbevia.weather.forecast.TestHelpers.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.utility.SharedPreference;
import com.valbevia.weather.forecast.activities.SettingActivity;
import com.valbevia.weather.forecast.database.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The app as a user starts it (start.sh): the launcher's first-run setup, Done, the splash, then the
 * weather page of the location found by IP. Saves a screenshot (property start.shots, default
 * target/start.png) and prints the texts shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {

    @Test
    public void firstRunSetupLeadsToTheForecastOfTheLocationFoundByIp() throws Exception {
        // An empty property means there is no server to talk to, so the test is reported as
        // skipped, not failed.
        assumeFalse(System.getProperty("weather.server", "").isEmpty());
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // The stand-in server places 127.0.0.1 in the US: °F is preselected.
        ToggleButton fahrenheit = setting.findViewById(R.id.tgTemperature_setting);
        // Done is tapped only after the IP lookup has both set the unit and stored a country code.
        runUntil(() -> fahrenheit.isChecked() && !SharedPreference.getString(setting, "KEY_COUNTRY_CODE_BY_IP", "").isEmpty());
        print("setup screen", textsOnScreen(setting.getWindow().getDecorView(), new ArrayList<>()));
        setting.findViewById(R.id.tvDone).performClick();
        Intent next;
        // Setup can start other activities as well, such as the overlay-permission screen, so
        // started intents are drained until one names MainActivity; if none does, the queue yields
        // null and the test fails with a NullPointerException.
        do {
            next = shadowOf(setting).getNextStartedActivity();
        } while (!MainActivity.class.getName().equals(next.getComponent() == null ? null : next.getComponent().getClassName()));
        assertTrue(setting.isFinishing());
        // This stored flag is what lets later launches pass straight through setup, as
        // MainActivityTest shows.
        assertEquals("true", PreferenceHelper.getStringKey("KEY_REMEMBER", setting));

        // Built from the very intent that setup started, so any extras it carries reach
        // MainActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        View screen = main.getWindow().getDecorView();
        // A fresh list is collected on each poll, because the view tree changes between checks.
        runUntil(() -> textsOnScreen(screen, new ArrayList<>()).stream().anyMatch(t -> t.getId() == R.id.tvTemperature));
        List<TextView> texts = textsOnScreen(screen, new ArrayList<>());
        assertEquals(View.GONE, main.findViewById(R.id.rl_splash).getVisibility());
        assertEquals("New York,United States", ((TextView) main.findViewById(R.id.tvTitle)).getText().toString());
        assertTrue(texts.stream().anyMatch(t -> t.getId() == R.id.tvTypeTemperature && t.getText().toString().equals("F")));

        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File shot = new File(System.getProperty("start.shots", "target/start.png"));
        // getAbsoluteFile gives a parent even for a bare file name; mkdirs creates the folder when
        // it is missing and does nothing when it exists.
        shot.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(shot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        print("main screen (" + shot + ")", texts);
        // A dialog may have opened over the forecast; it is printed only while it is still
        // showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            print("dialog over the main screen", textsOnScreen(dialog.getWindow().getDecorView(), new ArrayList<>()));
        }
    }

    /** The TextViews with text on screen, in layout order. */
    private static List<TextView> textsOnScreen(View view, List<TextView> texts) {
        // Only views that are shown, with all their ancestors, and not clipped away entirely
        // count; a hidden subtree is skipped whole, and children are visited depth first in child
        // order.
        if (view.isShown() && view.getGlobalVisibleRect(new Rect())) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                texts.add((TextView) view);
            }
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                textsOnScreen(((ViewGroup) view).getChildAt(i), texts);
            }
        }
        return texts;
    }

    private static void print(String title, List<TextView> texts) {
        System.out.println("-- " + title + " --");
        for (TextView text : texts) {
            // Toggle buttons are printed in brackets to tell them apart from plain labels.
            System.out.println(text instanceof ToggleButton ? "[" + text.getText() + "]" : text.getText());
        }
    }
}
