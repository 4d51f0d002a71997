/*
 * Serves as a common base for the app's screens: it records the most recently created or resumed
 * instance in a static field, applies LocaleHelper's locale to the base context and again on
 * configuration changes, and hides the soft keyboard when a touch ends outside the focused text
 * field. Activity results go to the fragments first, and the back key goes through finishActivity,
 * which finishes at most once until the next onStop. The network callbacks are empty, so
 * subclasses override only the ones they need.
 */
package com.valbevia.weather.forecast.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valbevia.weather.forecast.network.ResultListener;
import com.valbevia.weather.forecast.network.RequestType;
import com.valbevia.weather.forecast.formatting.LocaleHelper;

import java.util.List;

public class BaseActivity extends AppCompatActivity implements Response.ErrorListener, ResultListener {
    /**
     * Last instance that ran onCreate or onResume; being static, it is shared by all subclasses
     * and is never set back to null here.
     */
    private static BaseActivity current;
    /**
     * Makes finishActivity run finish once; onStop resets it so a later back press can finish
     * again.
     */
    private boolean finishing = false;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View v = getCurrentFocus();
        boolean ret = super.dispatchTouchEvent(ev);

        View w = getCurrentFocus();
        // The touch may have cleared the focus or removed the field; then there is nothing to check.
        if (v instanceof EditText && w != null) {
            int scrcoords[] = new int[2];
            w.getLocationOnScreen(scrcoords);
            // x and y turn the raw screen position into the parent coordinates that getLeft and
            // getRight use. Example: a field with left 20 drawn at screen x 50, touched at raw x
            // 40, gives x = 40 + 20 - 50 = 10, which is left of 20, so the keyboard is hidden.
            float x = ev.getRawX() + w.getLeft() - scrcoords[0];
            float y = ev.getRawY() + w.getTop() - scrcoords[1];

            if (ev.getAction() == MotionEvent.ACTION_UP
                    && (x < w.getLeft() || x >= w.getRight()
                    || y < w.getTop() || y > w.getBottom())) {
                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Any exception here, for instance when the window no longer holds focus, is
                    // swallowed so the touch result is still returned.
                    imm.hideSoftInputFromWindow(getWindow().getCurrentFocus()
                            .getWindowToken(), 0);
                } catch (Exception ignored) {
                }
            }
        }
        return ret;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        LocaleHelper.applyLocale(this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context means resources resolve with the app's chosen locale from the
        // start.
        super.attachBaseContext(LocaleHelper.applyLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of the saved state means the framework does not restore saved
        // fragments or view state on recreation.
        super.onCreate(null);
        current = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        current = this;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Each non-null fragment gets the result before super runs; a failure in this loop is
            // swallowed so super is still called.
            List<Fragment> listFragments = getSupportFragmentManager().getFragments();
            for (Fragment fragment : listFragments) {
                if (fragment != null) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        } catch (Exception ignored) {
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStop() {
        super.onStop();
        finishing = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK != keyCode) {
            return super.onKeyDown(keyCode, event);
        }
        // The back key finishes through the guarded path and is not passed to super; all other
        // keys keep the default handling.
        finishActivity();
        return false;
    }

    public static BaseActivity getCurrentActivity() {
        return current;
    }

    protected synchronized void finishActivity() {
        if (finishing) return;
        finishing = true;
        super.finish();
    }

    public Context getActivityContext() {
        return this;
    }

    @Override
    public void onErrorResponse(VolleyError error) {

    }

    @Override
    public void onError(RequestType type, int statusCode, String response) {

    }

    @Override
    public void onSuccess(RequestType type, String response, String extra) {

    }
}
