package com.valbevia.weather.forecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.utility.SharedPreference;
import com.valbevia.weather.forecast.activities.SettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The app as a user starts it: first-run setup, Done, splash, the weather page of the IP location. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {

    @Test
    public void firstRunSetupLeadsToTheForecastOfTheLocationFoundByIp() throws Exception {
        assumeFalse(System.getProperty("weather.server", "").isEmpty());
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        ToggleButton fahrenheit = setting.findViewById(R.id.tgTemperature_setting);
        runUntil(() -> fahrenheit.isChecked() && !SharedPreference.getString(setting, "KEY_COUNTRY_CODE_BY_IP", "").isEmpty());
        setting.findViewById(R.id.tvDone).performClick();
        Intent next;
        do {
            next = shadowOf(setting).getNextStartedActivity();
        } while (!MainActivity.class.getName().equals(next.getComponent() == null ? null : next.getComponent().getClassName()));
        assertTrue(setting.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TextView title = main.findViewById(R.id.tvTitle);
        runUntil(() -> title.getText().toString().startsWith("New York") && shown(main, R.id.tvTemperature));
        assertEquals(View.GONE, main.findViewById(R.id.rl_splash).getVisibility());

        View screen = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(System.getProperty("start.shots", "target/start.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        printTexts(screen);
    }

    private static boolean shown(MainActivity main, int id) {
        for (View v : main.getWindow().getDecorView().getTouchables()) { }
        TextView text = findShown(main.getWindow().getDecorView(), id);
        return text != null && text.getText().length() > 0;
    }

    private static TextView findShown(View view, int id) {
        if (!view.isShown()) return null;
        if (view.getId() == id && view instanceof TextView) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findShown(((ViewGroup) view).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void printTexts(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }

    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }
}
