/*
 * Binds the guide activity's five view fields by ID from its layout and nulls them on unbind. No
 * listeners are attached here; clicks come through the adapter and the options menu instead.
 * Unbind may run only once.
 */
package com.valbevia.weather.forecast.widget_guide;

import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.valbevia.weather.forecast.R;

public class AppWidgetsGuideActivity_ViewBinding implements Unbinder {
  private AppWidgetsGuideActivity target;

  /**
   * Each lookup fails if the source lacks that ID or the view has another type, so the bound
   * layout must contain all five views.
   */
  public AppWidgetsGuideActivity_ViewBinding(AppWidgetsGuideActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.appBarLayout = Utils.findRequiredViewAsType(source, R.id.app_bar_layout, "field 'appBarLayout'", AppBarLayout.class);
    target.rvAppWidgets = Utils.findRequiredViewAsType(source, R.id.rv_app_widgets, "field 'rvAppWidgets'", RecyclerView.class);
    target.frAdsContainer = Utils.findRequiredViewAsType(source, R.id.fr_ads_container, "field 'frAdsContainer'", FrameLayout.class);
    target.ivDarkBackground = Utils.findRequiredViewAsType(source, R.id.iv_dark_background, "field 'ivDarkBackground'", ImageView.class);
  }

  @Override
  public void unbind() {
    AppWidgetsGuideActivity target = this.target;
    // Calling unbind twice throws, since the target reference is already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.appBarLayout = null;
    target.rvAppWidgets = null;
    target.frAdsContainer = null;
    target.ivDarkBackground = null;
  }
}
