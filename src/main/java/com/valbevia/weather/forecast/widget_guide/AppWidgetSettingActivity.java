/*
 * Settings screen for the app's widgets. Three switches read and write widget options through
 * WidgetSettings, a row opens an opacity fragment over the screen, and a stored flag switches the
 * screen to a dark look. onCreate binds views, then loads the switch states, then applies the dark
 * background; binding must come first because both later steps use bound fields. The action bar
 * title changes when the fragment opens and is restored on back, so the two must stay paired.
 */
package com.valbevia.weather.forecast.widget_guide;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.valbevia.weather.forecast.AppConfig;
import com.valbevia.weather.forecast.R;
import com.valbevia.weather.forecast.formatting.AdHelper;
import com.valbevia.weather.forecast.formatting.FragmentNavigator;
import com.valbevia.weather.forecast.formatting.LocaleHelper;
import com.valbevia.weather.forecast.formatting.WeatherUtils;
import com.valbevia.weather.forecast.weather.WeatherConstants;
import com.valbevia.weather.forecast.widgets.WidgetSettings;
import com.utility.SharedPreference;

public class AppWidgetSettingActivity extends AppCompatActivity {
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.switch_show_setting_on_widget)
    SwitchCompat switchShowSettingOnWidget;
    @BindView(R.id.switch_open_calendar)
    SwitchCompat switchOpenCalendar;
    @BindView(R.id.switch_open_alarm)
    SwitchCompat switchOpenAlarm;
    @BindView(R.id.fr_ads_container)
    FrameLayout frAdsContainer;
    @BindView(R.id.iv_dark_background)
    ImageView ivDarkBackground;
    @BindView(R.id.iv_arrow_widget_opacity)
    AppCompatImageView ivArrowWidgetOpacity;
    @BindView(R.id.tv_change_opacity)
    TextView tvChangeOpacity;
    @BindView(R.id.tv_show_setting_option)
    TextView tvShowSettingOption;
    @BindView(R.id.tv_open_calendar)
    TextView tvOpenCalendar;
    @BindView(R.id.tv_open_alarm)
    TextView tvOpenAlarm;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context here applies the app's locale to every resource this activity
        // loads.
        super.attachBaseContext(LocaleHelper.applyLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_widget_settings);
        ButterKnife.bind(this);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar is used without a null check, so the toolbar set just above must
        // become the action bar.
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Setting the checked state here can fire the switch listeners bound earlier, which write
        // the same values back. For the show-setting switch, that also triggers a widget update.
        syncSwitches();
        updateDarkBackground();
    }

    public void updateDarkBackground() {
        // A missing preference reads as false, leaving the light look.
        boolean darkBackground = SharedPreference.getBoolean(this,
                "KEY_DARK_BACKGROUND_ENABLE", false);

        if (!darkBackground)
            ivDarkBackground.setVisibility(View.GONE);
        else  {
            // Only the dark branch changes the text colors and the arrow icon; the light branch
            // keeps the layout's own colors.
            ivDarkBackground.setVisibility(View.VISIBLE);

            tvChangeOpacity.setTextColor(Color.WHITE);
            tvShowSettingOption.setTextColor(Color.WHITE);
            tvOpenCalendar.setTextColor(Color.WHITE);
            tvOpenAlarm.setTextColor(Color.WHITE);

            ivArrowWidgetOpacity.setImageResource(R.drawable.ic_arrow_right_white_24dp);
        }
    }

    public void syncSwitches() {
        switchShowSettingOnWidget.setChecked(WidgetSettings.isShowSettingOnWidget(this));
        switchOpenCalendar.setChecked(WidgetSettings.isOpenCalendarWhenClickDate(this));
        switchOpenAlarm.setChecked(WidgetSettings.isOpenAlarmWhenClickTime(this));
    }

    @OnClick(R.id.rl_change_opacity)
    void onChangeOpacity() {
        getSupportActionBar().setTitle(R.string.lbl_change_opacity);
        // The fragment is added to the back stack so Back removes it, and onBackPressed restores
        // the title.
        FragmentNavigator.showFragment(ChangeOpacityFragment.newInstance(),
                true, "ChangeOpacityFragment", getSupportFragmentManager(), R.id.fragment_container);
    }

    @OnCheckedChanged(R.id.switch_show_setting_on_widget)
    void onCheckedChangeShowSetting(CompoundButton buttonView, boolean isChecked) {
        // Only this option refreshes the placed widgets at once; the calendar and alarm options
        // are just stored.
        WidgetSettings.setShowSettingOnWidget(this, isChecked);
        WeatherUtils.updateWidgets(this);
    }

    @OnCheckedChanged(R.id.switch_open_calendar)
    void onCheckedChangeOpenCalendar(CompoundButton buttonView, boolean isChecked) {
        WidgetSettings.setOpenCalendarWhenClickDate(this, isChecked);
    }

    @OnCheckedChanged(R.id.switch_open_alarm)
    void onCheckedChangeOpenAlarm(CompoundButton buttonView, boolean isChecked) {
        WidgetSettings.setOpenAlarmWhenClickTime(this, isChecked);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (AppConfig.adsEnabled) {
            // This runs on every resume, so the banner is added again each time the screen returns
            // to the foreground while ads are on.
            AdHelper.addBanner(frAdsContainer, WeatherConstants.BANNER_AD_ID);
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager manager = getSupportFragmentManager();
        // A back-stack entry means the opacity fragment is showing, so the title returns to the
        // settings label before super pops it. With no entry, super finishes the activity.
        if (manager.getBackStackEntryCount() > 0) {
            getSupportActionBar().setTitle(R.string.lbl_widget_settings);
        }
        super.onBackPressed();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Routes the toolbar's Up arrow through the same back handling as the Back key.
        onBackPressed();
        return super.onSupportNavigateUp();
    }
}
