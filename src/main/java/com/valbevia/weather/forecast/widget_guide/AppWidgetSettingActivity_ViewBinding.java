/*
 * Wires the settings activity to its layout. It finds each view by ID, stores it in the activity's
 * fields, and attaches listeners that forward switch changes and the opacity-row click to the
 * activity's handlers. The views carrying listeners are also kept here so unbind can detach those
 * listeners and drop every reference. Construction must happen before the activity touches any
 * bound field, and unbind sets those fields to null, so none may be used afterwards.
 */
package com.valbevia.weather.forecast.widget_guide;

import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.valbevia.weather.forecast.R;

public class AppWidgetSettingActivity_ViewBinding implements Unbinder {
  private AppWidgetSettingActivity target;

  /**
   * Views whose listeners this binder installed, held only so unbind can remove those listeners.
   */
  private View showSettingSwitchView;
  private View openCalendarSwitchView;
  private View openAlarmSwitchView;
  private View changeOpacityView;

  public AppWidgetSettingActivity_ViewBinding(AppWidgetSettingActivity target, View source) {
    this.target = target;

    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    // The switch is found as a plain View first so one reference serves both the typed field and
    // the listener. castView fails if the view is not a SwitchCompat.
    View showSettingSwitch = Utils.findRequiredView(source, R.id.switch_show_setting_on_widget, "field 'switchShowSettingOnWidget' and method 'onCheckedChangeShowSetting'");
    target.switchShowSettingOnWidget = Utils.castView(showSettingSwitch, R.id.switch_show_setting_on_widget, "field 'switchShowSettingOnWidget'", SwitchCompat.class);
    showSettingSwitchView = showSettingSwitch;
    ((CompoundButton) showSettingSwitch).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(
        CompoundButton buttonView,
        boolean isChecked) {
        target.onCheckedChangeShowSetting(buttonView, isChecked);
      }
    });
    View openCalendarSwitch = Utils.findRequiredView(source, R.id.switch_open_calendar, "field 'switchOpenCalendar' and method 'onCheckedChangeOpenCalendar'");
    target.switchOpenCalendar = Utils.castView(openCalendarSwitch, R.id.switch_open_calendar, "field 'switchOpenCalendar'", SwitchCompat.class);
    openCalendarSwitchView = openCalendarSwitch;
    ((CompoundButton) openCalendarSwitch).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(
        CompoundButton buttonView,
        boolean isChecked) {
        target.onCheckedChangeOpenCalendar(buttonView, isChecked);
      }
    });
    View openAlarmSwitch = Utils.findRequiredView(source, R.id.switch_open_alarm, "field 'switchOpenAlarm' and method 'onCheckedChangeOpenAlarm'");
    target.switchOpenAlarm = Utils.castView(openAlarmSwitch, R.id.switch_open_alarm, "field 'switchOpenAlarm'", SwitchCompat.class);
    openAlarmSwitchView = openAlarmSwitch;
    ((CompoundButton) openAlarmSwitch).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(
        CompoundButton buttonView,
        boolean isChecked) {
        target.onCheckedChangeOpenAlarm(buttonView, isChecked);
      }
    });
    target.frAdsContainer = Utils.findRequiredViewAsType(source, R.id.fr_ads_container, "field 'frAdsContainer'", FrameLayout.class);
    target.ivDarkBackground = Utils.findRequiredViewAsType(source, R.id.iv_dark_background, "field 'ivDarkBackground'", ImageView.class);
    target.ivArrowWidgetOpacity = Utils.findRequiredViewAsType(source, R.id.iv_arrow_widget_opacity, "field 'ivArrowWidgetOpacity'", AppCompatImageView.class);
    target.tvChangeOpacity = Utils.findRequiredViewAsType(source, R.id.tv_change_opacity, "field 'tvChangeOpacity'", TextView.class);
    target.tvShowSettingOption = Utils.findRequiredViewAsType(source, R.id.tv_show_setting_option, "field 'tvShowSettingOption'", TextView.class);
    target.tvOpenCalendar = Utils.findRequiredViewAsType(source, R.id.tv_open_calendar, "field 'tvOpenCalendar'", TextView.class);
    target.tvOpenAlarm = Utils.findRequiredViewAsType(source, R.id.tv_open_alarm, "field 'tvOpenAlarm'", TextView.class);
    View view = Utils.findRequiredView(source, R.id.rl_change_opacity, "method 'onChangeOpacity'");
    changeOpacityView = view;
    // The debouncing listener suppresses clicks that follow too quickly after one just handled, so
    // a double tap does not open the opacity fragment twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onChangeOpacity();
      }
    });
  }

  @Override
  public void unbind() {
    AppWidgetSettingActivity target = this.target;
    // A second unbind throws, since the target was already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.switchShowSettingOnWidget = null;
    target.switchOpenCalendar = null;
    target.switchOpenAlarm = null;
    target.frAdsContainer = null;
    target.ivDarkBackground = null;
    target.ivArrowWidgetOpacity = null;
    target.tvChangeOpacity = null;
    target.tvShowSettingOption = null;
    target.tvOpenCalendar = null;
    target.tvOpenAlarm = null;

    ((CompoundButton) showSettingSwitchView).setOnCheckedChangeListener(null);
    showSettingSwitchView = null;
    ((CompoundButton) openCalendarSwitchView).setOnCheckedChangeListener(null);
    openCalendarSwitchView = null;
    ((CompoundButton) openAlarmSwitchView).setOnCheckedChangeListener(null);
    openAlarmSwitchView = null;
    changeOpacityView.setOnClickListener(null);
    changeOpacityView = null;
  }
}
