/*
 * Wires MainActivity's splash views to the inflated layout. The constructor looks up the loading
 * overlay, the dark background and the splash layout. It stores the first two in the activity's
 * fields and gives the loading overlay and the splash layout debouncing click listeners that call
 * fakeClick. The two clickable views are kept here so that unbind can detach their listeners and
 * clear the activity's fields. unbind works once; a second call throws.
 */
package com.valbevia.weather.forecast;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

/**
 * Binds MainActivity's splash views and their click handler to the inflated layout, and releases
 * them in unbind.
 */
public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  private View progressLoadingView;

  private View splashView;

  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    View view;
    // Both overlays take the taps, so touches during the splash do not reach the pager below.
    view = Utils.findRequiredView(source, R.id.progress_loading, "field 'mProgressLoading' and method 'fakeClick'");
    target.mProgressLoading = Utils.castView(view, R.id.progress_loading, "field 'mProgressLoading'", FrameLayout.class);
    progressLoadingView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.fakeClick();
      }
    });
    target.ivDarkBackground = Utils.findRequiredViewAsType(source, R.id.iv_dark_background, "field 'ivDarkBackground'", ImageView.class);
    // The splash layout only gets a listener; no field of the activity holds it.
    view = Utils.findRequiredView(source, R.id.rl_splash, "method 'fakeClick'");
    splashView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.fakeClick();
      }
    });
  }

  @Override
  public void unbind() {
    MainActivity target = this.target;
    // A null target means unbind has already run.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mProgressLoading = null;
    target.ivDarkBackground = null;

    // Removing the listeners drops their reference to the activity held through the views.
    progressLoadingView.setOnClickListener(null);
    progressLoadingView = null;
    splashView.setOnClickListener(null);
    splashView = null;
  }
}
