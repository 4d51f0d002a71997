/*
 * Connects WeatherNewsDialog to its inflated layout. The constructor finds each required view by
 * id, checks its type and stores it in the dialog's field. It also attaches click listeners that
 * call the dialog's four handlers. ButterKnife.bind in show() creates this object and returns it
 * as the Unbinder, and a missing view or wrong view type makes the constructor throw, which show()
 * catches. unbind() clears the fields and listeners and may run once.
 */
package com.valbevia.weather.forecast.news;

import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.valbevia.weather.forecast.R;

public class WeatherNewsDialog_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, and that null is what rejects a second unbind.
   */
  private WeatherNewsDialog target;

  /**
   * The four clickable views are kept only so that unbind can remove their listeners.
   */
  private View backgroundWeatherNewsView;

  private View linkAppSettingsView;

  private View gotItView;

  private View moreDetailsView;

  public WeatherNewsDialog_ViewBinding(final WeatherNewsDialog target, View source) {
    this.target = target;

    View view;
    // The description text is used in the exception message when the id is missing from the
    // layout.
    view = Utils.findRequiredView(source, R.id.iv_background_weather_news, "field 'ivBackgroundWeatherNews' and method 'onClickContainer'");
    target.ivBackgroundWeatherNews = Utils.castView(view, R.id.iv_background_weather_news, "field 'ivBackgroundWeatherNews'", ImageView.class);
    backgroundWeatherNewsView = view;
    // Calls the constructor's target parameter, not the field, so clearing the field does not stop
    // it; the listener itself is removed in unbind.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickContainer();
      }
    });
    // Each lookup both requires the view and checks its class, throwing if either check fails.
    target.tvAddressName = Utils.findRequiredViewAsType(source, R.id.tv_address_name, "field 'tvAddressName'", TextView.class);
    target.tvDate = Utils.findRequiredViewAsType(source, R.id.tvDate, "field 'tvDate'", TextView.class);
    target.tvHour = Utils.findRequiredViewAsType(source, R.id.tvHour, "field 'tvHour'", TextView.class);
    target.tvHourType = Utils.findRequiredViewAsType(source, R.id.tvHourType, "field 'tvHourType'", TextView.class);
    target.tvTempMin = Utils.findRequiredViewAsType(source, R.id.tv_temp_min, "field 'tvTempMin'", TextView.class);
    target.tvTempMinUnit = Utils.findRequiredViewAsType(source, R.id.tv_temp_min_unit, "field 'tvTempMinUnit'", TextView.class);
    target.tvTempMax = Utils.findRequiredViewAsType(source, R.id.tv_temp_max, "field 'tvTempMax'", TextView.class);
    target.tvTempMaxUnit = Utils.findRequiredViewAsType(source, R.id.tv_temp_max_unit, "field 'tvTempMaxUnit'", TextView.class);
    target.ivSummary = Utils.findRequiredViewAsType(source, R.id.ivPrecipType, "field 'ivSummary'", ImageView.class);
    target.tvSummary = Utils.findRequiredViewAsType(source, R.id.tvSummary, "field 'tvSummary'", TextView.class);
    target.tvWind = Utils.findRequiredViewAsType(source, R.id.tvWind, "field 'tvWind'", TextView.class);
    target.tvRainProbability = Utils.findRequiredViewAsType(source, R.id.tv_rain_probability, "field 'tvRainProbability'", TextView.class);
    target.tvMaxTemperature = Utils.findRequiredViewAsType(source, R.id.tvMaxTemperature, "field 'tvMaxTemperature'", TextView.class);
    target.tvMinTemperature = Utils.findRequiredViewAsType(source, R.id.tvMinTemperature, "field 'tvMinTemperature'", TextView.class);
    view = Utils.findRequiredView(source, R.id.tv_link_app_settings, "field 'tvLinkToAppSettings' and method 'onOpenAppSettings'");
    target.tvLinkToAppSettings = Utils.castView(view, R.id.tv_link_app_settings, "field 'tvLinkToAppSettings'", TextView.class);
    linkAppSettingsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOpenAppSettings();
      }
    });
    target.llAdsWeatherNews = Utils.findRequiredViewAsType(source, R.id.ll_ads_weather_news, "field 'llAdsWeatherNews'", LinearLayout.class);
    target.llTurnOffFeature = Utils.findRequiredViewAsType(source, R.id.ll_turn_off_feature, "field 'llTurnOffFeature'", LinearLayout.class);
    target.llContentNews = Utils.findRequiredViewAsType(source, R.id.ll_content_news, "field 'llContentNews'", LinearLayout.class);
    target.tvAdsError = Utils.findRequiredViewAsType(source, R.id.tv_ads_error, "field 'tvAdsError'", TextView.class);
    target.containerWeatherNews = Utils.findRequiredViewAsType(source, R.id.container_weather_news, "field 'containerWeatherNews'", CardView.class);
    // The two buttons have no field on the dialog, only click handlers.
    view = Utils.findRequiredView(source, R.id.btn_got_it, "method 'onGotIt'");
    gotItView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onGotIt();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_more_details, "method 'onMoreDetails'");
    moreDetailsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onMoreDetails();
      }
    });
  }

  @Override
  public void unbind() {
    WeatherNewsDialog target = this.target;
    // Guards against a second call, which would otherwise dereference views already set to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Cleared so that the dialog no longer holds the layout's views.
    target.ivBackgroundWeatherNews = null;
    target.tvAddressName = null;
    target.tvDate = null;
    target.tvHour = null;
    target.tvHourType = null;
    target.tvTempMin = null;
    target.tvTempMinUnit = null;
    target.tvTempMax = null;
    target.tvTempMaxUnit = null;
    target.ivSummary = null;
    target.tvSummary = null;
    target.tvWind = null;
    target.tvRainProbability = null;
    target.tvMaxTemperature = null;
    target.tvMinTemperature = null;
    target.tvLinkToAppSettings = null;
    target.llAdsWeatherNews = null;
    target.llTurnOffFeature = null;
    target.llContentNews = null;
    target.tvAdsError = null;
    target.containerWeatherNews = null;

    // Listeners are removed so the views no longer hold the dialog through their handler closures.
    backgroundWeatherNewsView.setOnClickListener(null);
    backgroundWeatherNewsView = null;
    linkAppSettingsView.setOnClickListener(null);
    linkAppSettingsView = null;
    gotItView.setOnClickListener(null);
    gotItView = null;
    moreDetailsView.setOnClickListener(null);
    moreDetailsView = null;
  }
}
