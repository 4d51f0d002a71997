/*
 * Connects RadarActivity's fields and click handlers to the views in its layout, and later
 * disconnects them. The constructor looks up each view by id in source, casts it to the field's
 * type and assigns it into the activity. The five clickable views also get a
 * DebouncingOnClickListener that forwards to the matching handler, and those views are kept in
 * fields here. unbind clears the activity's fields, detaches those listeners and drops the target,
 * so it can succeed only once.
 */
package com.valbevia.weather.forecast.radar;

import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.valbevia.weather.forecast.R;

public class RadarActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, so a second unbind sees null and throws.
   */
  private RadarActivity target;

  private View btnBackRadarView;

  private View ivCloseRadarView;

  private View ivDropMenuView;

  private View btnRadarReloadView;

  private View btnRadarGiftView;

  /**
   * The required-view lookups and the casts fail with the given description when an id is missing
   * or has the wrong view type, so the layout must contain every view listed here.
   */
  public RadarActivity_ViewBinding(final RadarActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.btn_back_radar, "field 'btnBackRadar' and method 'onBack'");
    target.btnBackRadar = Utils.castView(view, R.id.btn_back_radar, "field 'btnBackRadar'", LinearLayout.class);
    btnBackRadarView = view;
    // The debouncing listener collapses rapid repeat clicks, so a double tap calls onBack once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onBack();
      }
    });
    target.tvAddressRadar = Utils.findRequiredViewAsType(source, R.id.tv_address_radar, "field 'tvAddressRadar'", TextView.class);
    target.tvTypeRadar = Utils.findRequiredViewAsType(source, R.id.tv_type_radar, "field 'tvTypeRadar'", TextView.class);
    view = Utils.findRequiredView(source, R.id.iv_drop_menu, "field 'ivDropMenu' and method 'onShowMenuRadarOverlayType'");
    target.ivDropMenu = Utils.castView(view, R.id.iv_drop_menu, "field 'ivDropMenu'", ImageView.class);
    ivDropMenuView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onShowMenuRadarOverlayType();
      }
    });
    // The close icon routes to the same handler as the menu icon, so either one toggles the menu.
    view = Utils.findRequiredView(source, R.id.iv_close_radar, "field 'ivCloseRadar' and method 'onShowMenuRadarOverlayType'");
    target.ivCloseRadar = Utils.castView(view, R.id.iv_close_radar, "field 'ivCloseRadar'", ImageView.class);
    ivCloseRadarView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onShowMenuRadarOverlayType();
      }
    });
    target.btnDropMenuRadar = Utils.findRequiredViewAsType(source, R.id.btn_drop_menu_radar, "field 'btnDropMenuRadar'", LinearLayout.class);
    target.viewTitleRadar = Utils.findRequiredViewAsType(source, R.id.view_title_radar, "field 'viewTitleRadar'", LinearLayout.class);
    target.webViewRadar = Utils.findRequiredViewAsType(source, R.id.web_view_radar, "field 'webViewRadar'", WebView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
    target.tvProgress = Utils.findRequiredViewAsType(source, R.id.tv_progress, "field 'tvProgress'", TextView.class);
    target.rlProgress = Utils.findRequiredViewAsType(source, R.id.rl_progress, "field 'rlProgress'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.btn_radar_reload, "field 'btnRadarReload' and method 'onReload'");
    target.btnRadarReload = Utils.castView(view, R.id.btn_radar_reload, "field 'btnRadarReload'", ImageView.class);
    btnRadarReloadView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onReload();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_radar_gift, "field 'btnRadarGift' and method 'onShowGift'");
    target.btnRadarGift = Utils.castView(view, R.id.btn_radar_gift, "field 'btnRadarGift'", ImageView.class);
    btnRadarGiftView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onShowGift();
      }
    });
    target.frDropMenuRadar = Utils.findRequiredViewAsType(source, R.id.fr_drop_menu_radar, "field 'frDropMenuRadar'", FrameLayout.class);
    target.rlContentRadar = Utils.findRequiredViewAsType(source, R.id.rl_content_radar, "field 'rlContentRadar'", RelativeLayout.class);
    target.llAdsRadar = Utils.findRequiredViewAsType(source, R.id.ll_ads_radar, "field 'llAdsRadar'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    RadarActivity target = this.target;
    // A second call throws, because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnBackRadar = null;
    target.tvAddressRadar = null;
    target.tvTypeRadar = null;
    target.ivDropMenu = null;
    target.ivCloseRadar = null;
    target.btnDropMenuRadar = null;
    target.viewTitleRadar = null;
    target.webViewRadar = null;
    target.progressBar = null;
    target.tvProgress = null;
    target.rlProgress = null;
    target.btnRadarReload = null;
    target.btnRadarGift = null;
    target.frDropMenuRadar = null;
    target.rlContentRadar = null;
    target.llAdsRadar = null;

    // Listeners are removed so the views no longer reach the activity through the handlers.
    btnBackRadarView.setOnClickListener(null);
    btnBackRadarView = null;
    ivDropMenuView.setOnClickListener(null);
    ivDropMenuView = null;
    ivCloseRadarView.setOnClickListener(null);
    ivCloseRadarView = null;
    btnRadarReloadView.setOnClickListener(null);
    btnRadarReloadView = null;
    btnRadarGiftView.setOnClickListener(null);
    btnRadarGiftView = null;
  }
}
