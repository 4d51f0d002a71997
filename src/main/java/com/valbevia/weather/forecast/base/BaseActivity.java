package com.valbevia.weather.forecast.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.valbevia.weather.forecast.formatting.LocaleHelper;
import com.valbevia.weather.forecast.formatting.WeatherUtils;
import com.valbevia.weather.forecast.weather.WeatherConstants.AlertCache;
import com.valbevia.weather.forecast.weather.WeatherConstants.ForecastCache;
import com.valbevia.weather.forecast.weather.callbacks.alert.AlertListener;
import com.valbevia.weather.forecast.weather.callbacks.banner.BannerPageListener;

import java.util.List;

public abstract class BaseActivity extends AppCompatActivity
    implements ActivityView, BannerPageListener, AlertListener {


  private MaterialDialog loadingDialog;
  private ProgressDialog progressDialog;

  /**
   * Hides the soft keyboard when a touch ends outside the focused EditText; the touch is still
   * dispatched first so the tapped view gets it.
   */
  @Override public boolean dispatchTouchEvent(MotionEvent event) {

    // Focus is read before dispatch, so only touches that start with an EditText focused qualify.
    View v = getCurrentFocus();
    boolean ret = super.dispatchTouchEvent(event);

    // Focus is read again after dispatch, so the bounds checked belong to whatever view now holds
    // focus; when the touch cleared it or removed the field, there is nothing to check.
    View w = getCurrentFocus();
    if (v instanceof EditText && w != null) {
      int scrcoords[] = new int[2];
      w.getLocationOnScreen(scrcoords);
      // Converts the raw screen point into the focused view's parent coordinates so it can be
      // compared with getLeft/getRight/getTop/getBottom.
      float x = event.getRawX() + w.getLeft() - scrcoords[0];
      float y = event.getRawY() + w.getTop() - scrcoords[1];

      if (event.getAction() == MotionEvent.ACTION_UP
          && (x < w.getLeft() || x >= w.getRight() || y < w.getTop() || y > w.getBottom())) {

        // Any failure while hiding the keyboard is swallowed, so touch dispatch never throws from
        // here.
        try {
          ((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE)).
              hideSoftInputFromWindow(
                  this.getWindow().getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
        }
      }
    }
    return ret;
  }

  /**
   * Locale is applied again after a configuration change, which would otherwise bring back the
   * system locale.
   */
  @Override public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    LocaleHelper.applyLocale(this);
  }

  @Override protected void attachBaseContext(Context base) {
    // The base context is wrapped with the app locale before the activity uses any resources.
    super.attachBaseContext(LocaleHelper.applyLocale(base));
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    /**
     * Init default loading dialog
     */
    createLoadingDialog();

    /**
     * Register cache callbacks
     */
    AlertCache.register(this);
    // Registered here and unregistered in onDestroy; the two calls must stay paired per activity.
    ForecastCache.register(this);
  }

  /**
   * Passes every result on to each attached fragment before the default handling runs.
   */
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    /**
     * This code to pass the result data of startActivityForResult from Activity to Fragment
     */
    List<Fragment> list = this.getSupportFragmentManager().getFragments();
    for (Fragment fragment : list) {
      // The fragment list can hold null entries, so they are skipped.
      if (fragment != null) {
        fragment.onActivityResult(requestCode, resultCode, data);
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Create default loading dialog
   */
  private void createLoadingDialog() {
    loadingDialog = WeatherUtils.buildLoadingDialog(this);
  }

  /**
   * Dismiss {@link #progressDialog} if showing
   */
  public void dismissProgress() {
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
  }

  /**
   * Dismiss {@link #loadingDialog} if showing
   */
  public void dismissLoadingDialog() {
    if (loadingDialog != null && loadingDialog.isShowing()) {
      try {
        loadingDialog.dismiss();
      } catch (Exception e) {

      }
    }
  }

  @Override protected void onDestroy() {

    // Dialogs are dismissed before the references are cleared so no window is left attached to a
    // destroyed activity.
    dismissProgress();
    dismissLoadingDialog();

    loadingDialog = null;
    progressDialog = null;

    /**
     * Unregister cache callbacks
     */
    AlertCache.unregister(this);
    ForecastCache.unregister(this);

    super.onDestroy();
  }

  /**
   * Empty default; subclasses override when they react to a changed temperature or wind unit.
   */
  @Override public void onTemperatureUnitChanged() {

  }

  @Override public void onWindSpeedUnitChanged() {

  }

  /**
   * Called by BaseLayout when a layout is built with this activity as its context.
   */
  public void onAttachedToActivity() {

  }

  public Context getActivityContext() {
    return this;
  }
}
