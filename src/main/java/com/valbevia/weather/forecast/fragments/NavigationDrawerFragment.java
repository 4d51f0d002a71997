package com.valbevia.weather.forecast.fragments;

import a.a.g_2;
import a.a.i_2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.valbevia.weather.forecast.AppConfig;
import com.valbevia.weather.forecast.MainActivity;
import com.valbevia.weather.forecast.R;
import com.valbevia.weather.forecast.formatting.AppState;
import com.valbevia.weather.forecast.formatting.ForecastHelper;
import com.valbevia.weather.forecast.formatting.LocaleHelper;
import com.valbevia.weather.forecast.formatting.NotificationHelper;
import com.valbevia.weather.forecast.formatting.WeatherUtils;
import com.valbevia.weather.forecast.database.PreferenceHelper;
import com.valbevia.weather.forecast.models.Event;
import com.valbevia.weather.forecast.news.WeatherNewsHelper;
import com.valbevia.weather.forecast.network.HttpClient;
import com.valbevia.weather.forecast.service.ServiceLockScreen;
import com.valbevia.weather.forecast.weather.listener.LockSettingsListener;
import com.valbevia.weather.forecast.widget_guide.AppWidgetsGuideActivity;
import com.utility.DebugLog;
import com.utility.SharedPreference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NavigationDrawerFragment extends WeatherBaseFragment implements View.OnClickListener, LockSettingsListener {

    public static View drawerView;
    public static DrawerLayout drawerLayout;

    private boolean drawerLearned;
    private View rootView;
    private int selectedPosition = 1;
    private NavigationDrawerCallbacks callbacks;
    private MainActivity mainActivity2;
    private static ActionBarDrawerToggle drawerToggle;
    private LockSettingsListener settingsListener;
    private String lockSource;
    private LinearLayout rateLayout;
    private View fullVersionLayout;
    private ToggleButton lockScreenToggle, notificationToggle, ongoingNotificationToggle, dailyNewsToggle, darkBackgroundToggle;
    private ForecastHelper notificationChecker;
    private boolean isInitializing = true;
    /**
     * One-shot guard for the lock-screen listener. Only that listener clears it after a swallowed
     * change, apart from the explicit resets in A() and onLockSettingChanged.
     */
    private boolean ignoreToggleChanges = false;
    /**
     * Re-reads the lock and notification preferences when the unlock broadcast arrives. It is
     * registered in a() and unregistered in C(), and the two must stay paired on the same
     * activity.
     */
    private BroadcastReceiver unlockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ignoreToggleChanges = true;
            // The flag guards only the lock-screen listener. The notification toggle below still
            // runs its listener if its state changes.
            lockScreenToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_LOCK_SCREEN", n())));
            notificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_NOTIFICATION", n())));
        }
    };

    public void setSettingsListener(LockSettingsListener settingsListener) {
        this.settingsListener = settingsListener;
    }

    @Override
    public void A() {
        super.A();
        // Suppresses the lock-screen listener while all toggles are refreshed from stored
        // preferences.
        ignoreToggleChanges = true;
        notificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_NOTIFICATION", n())));
        ongoingNotificationToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", n()));
        lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", n()));
        dailyNewsToggle.setChecked(WeatherNewsHelper.isWeatherNewsEnabled(l()));
        darkBackgroundToggle.setChecked(SharedPreference.getBoolean(l(), "KEY_DARK_BACKGROUND_ENABLE", false));
        ignoreToggleChanges = false;
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        notificationChecker = new ForecastHelper(l());
        drawerLearned = PreferenceManager.getDefaultSharedPreferences(n()).getBoolean("navigation_drawer_learned", false);
        if (savedInstanceState != null) {
            // Restores the drawer selection saved in e(); otherwise it defaults to 1, the Home
            // entry.
            selectedPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
        }
        // This cast requires the host activity to be MainActivity; the receiver and lock listener
        // are attached to it.
        mainActivity2 = (MainActivity) n();
        mainActivity2.registerReceiver(unlockReceiver, new IntentFilter("com.valbevia.weather.forecast.unlock"));
        d(true);
        EventBus.a().a(this);

    }

    @Override
    public void C() {
        mainActivity2.unregisterReceiver(unlockReceiver);
        EventBus.a().b(this);
        super.C();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event event) {
        if (event == Event.WEATHER_NEWS_STATUS_CHANGED && dailyNewsToggle != null) {
            dailyNewsToggle.setChecked(WeatherNewsHelper.isWeatherNewsEnabled(l()));
        }
    }

    @Override
    public void e(Bundle outState) {
        super.e(outState);
        outState.putInt("selected_navigation_drawer_position", selectedPosition);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(
                R.layout.fragment_navigation_drawer, container, false);
        d(true);
        initViews();
        mainActivity2.setLockListener(this);
        return rootView;
    }

    public void initViews() {
        TextView tvVersion = (TextView) rootView.findViewById(R.id.tv_version);
        // A missing package info leaves the version label as laid out.
        try {
            PackageInfo pInfo = l().getPackageManager().getPackageInfo(l().getPackageName(), 0);
            tvVersion.setText(o().getString(R.string.app_version) + " " + pInfo.versionName);
        } catch (Exception ignored) {

        }
        LinearLayout llLocation = (LinearLayout) rootView.findViewById(R.id.llLocation);
        LinearLayout llNavigation = (LinearLayout) rootView.findViewById(R.id.llNavigation);
        LinearLayout llHome = (LinearLayout) rootView.findViewById(R.id.llHome);
        LinearLayout llShare = (LinearLayout) rootView.findViewById(R.id.llShare);
        LinearLayout llReportProblem = (LinearLayout) rootView.findViewById(R.id.ll_report_problem);
        LinearLayout llMoreApp = (LinearLayout) rootView.findViewById(R.id.llMoreApp);
        LinearLayout llGetFullVersion = (LinearLayout) rootView.findViewById(R.id.ll_get_full_version);
        LinearLayout llWeatherRadar = (LinearLayout) rootView.findViewById(R.id.llWeatherRadar);
        LinearLayout llWeatherWidgets = (LinearLayout) rootView.findViewById(R.id.ll_weather_widgets);
        LinearLayout llUnitSettings = (LinearLayout) rootView.findViewById(R.id.ll_unit_settings);
        LinearLayout llLanguageSettings = (LinearLayout) rootView.findViewById(R.id.ll_languages_settings);
        View ivAutoStartDescription = rootView.findViewById(R.id.iv_auto_start_description);
        rateLayout = (LinearLayout) rootView.findViewById(R.id.llRate);

        if (WeatherUtils.shouldShowAutoStart(l())) {
            ivAutoStartDescription.setVisibility(View.VISIBLE);
        }
        fullVersionLayout = rootView.findViewById(R.id.rl_get_full_version);
        lockScreenToggle = (ToggleButton) rootView.findViewById(R.id.tg_lock_screen);
        notificationToggle = (ToggleButton) rootView.findViewById(R.id.tg_alarm);
        ongoingNotificationToggle = (ToggleButton) rootView.findViewById(R.id.tg_notifi_ongoing);
        dailyNewsToggle = (ToggleButton) rootView.findViewById(R.id.tg_daily_weather_news);
        darkBackgroundToggle = (ToggleButton) rootView.findViewById(R.id.tg_dark_background);
        // Radar is offered only from KitKat up to, but not including, Oreo.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            llWeatherRadar.setVisibility(View.GONE);
        }

        llLocation.setOnClickListener(this);
        llNavigation.setOnClickListener(this);
        llHome.setOnClickListener(this);
        llShare.setOnClickListener(this);
        llReportProblem.setOnClickListener(this);
        rateLayout.setOnClickListener(this);
        llMoreApp.setOnClickListener(this);
        llGetFullVersion.setOnClickListener(this);
        llWeatherRadar.setOnClickListener(this);
        llWeatherWidgets.setOnClickListener(this);
        llUnitSettings.setOnClickListener(this);
        llLanguageSettings.setOnClickListener(this);
        ivAutoStartDescription.setOnClickListener(this);
        // Listeners are not attached yet, so these setChecked calls only set visual state. The
        // ongoing value chosen here is overwritten by the saved preference two lines below.
        if (notificationChecker.areNotificationsEnabled()) {
            notificationToggle.setClickable(true);
            ongoingNotificationToggle.setChecked(true);
        } else {
            notificationToggle.setClickable(false);
            ongoingNotificationToggle.setChecked(false);
        }
        notificationToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION", n()));
        // KEY_NOTIFICATION_ONGOING is read here as a string and parsed, while A() reads the same
        // key through getBooleanSPR.
        ongoingNotificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_NOTIFICATION_ONGOING", n())));
        lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", n()));
        // When ignoreToggleChanges is set, the next lock-screen change is swallowed and the flag
        // is cleared. Programmatic setChecked calls set the flag first so they don't open the stop
        // dialog or start the service. CompoundButton only notifies on a real state change, so a
        // setChecked to the same value leaves the flag set for the next change.
        lockScreenToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (ignoreToggleChanges) {
                ignoreToggleChanges = false;
                return;
            }

            if (!isChecked) {
                confirmStopLockScreen();
            } else {
                if (WeatherUtils.hasLockScreenPermission(n())) {
                    PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, n());
                    settingsListener.onLockSettingChanged(true, "LOCK_SETTINGS");
                    startLockScreen();
                } else {
                    // The toggle is left checked, but the preference is not saved and the service
                    // is not started. The flag makes the next change of this toggle a no-op
                    // instead of a stop confirmation.
                    ignoreToggleChanges = true;
                    WeatherUtils.requestLockScreenPermission(n());
                }
            }
        });
        // When notifications are disabled at system level, the toggle's new state is not saved.
        // Only a toast is shown.
        notificationToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (notificationChecker.areNotificationsEnabled()) {
                if (isChecked) {
                    NotificationHelper.enableDailyNotification(l());
                    PreferenceHelper.saveStringSPR("KEY_NOTIFICATION", "true", n());
                } else {
                    NotificationHelper.disableDailyNotification(l());
                    PreferenceHelper.saveStringSPR("KEY_NOTIFICATION", "false", n());
                }
            } else {
                Toast.makeText(n(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
            }
        });
        ongoingNotificationToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Changes made in the first second after initViews are ignored, so restoring the saved
            // state here doesn't post or cancel the ongoing notification. See the 1000 ms post at
            // the end of initViews.
            if (isInitializing) {
                return;
            }
            if (notificationChecker.areNotificationsEnabled()) {
                if (isChecked) {
                    NotificationHelper.showOngoingNotification(l());
                    PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, n());
                } else {
                    NotificationHelper.cancelOngoingNotification(l());
                    PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", false, n());
                }
            } else {
                Toast.makeText(n(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
            }
        });
        dailyNewsToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                // Checks the stored state first, so re-checking an already-enabled toggle doesn't
                // show the overlay permission dialog again.
                if (!WeatherNewsHelper.isWeatherNewsEnabled(l())) {
                    WeatherNewsHelper.setWeatherNewsEnabled(l(), true);
                    ((MainActivity) l()).showOverlayPermissionDialog(false);
                }
            } else {
                if (WeatherNewsHelper.isWeatherNewsEnabled(l())) {
                    // When settings were opened from MainActivity, news is turned off without
                    // asking and the request flag is consumed.
                    if (((MainActivity) l()).openSettingsRequested) {
                        WeatherNewsHelper.setWeatherNewsEnabled(l(), false);
                        dailyNewsToggle.setChecked(false);
                        ((MainActivity) l()).openSettingsRequested = false;
                    } else {
                        showTurnOffNewsDialog();
                    }
                }
            }
        });
        // Both branches post the same DARK_BACKGROUND_ENABLE event. Subscribers must read
        // KEY_DARK_BACKGROUND_ENABLE to learn the new value.
        darkBackgroundToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                SharedPreference.setBoolean(l(), "KEY_DARK_BACKGROUND_ENABLE", true);
                EventBus.a().c(Event.DARK_BACKGROUND_ENABLE);
            } else {
                SharedPreference.setBoolean(l(), "KEY_DARK_BACKGROUND_ENABLE", false);
                EventBus.a().c(Event.DARK_BACKGROUND_ENABLE);
            }
            WeatherUtils.refreshWidgets(l());
        });
        updateFullVersionVisibility();
        // Ends the start-up window read by the ongoing-notification listener.
        new Handler().postDelayed(() -> isInitializing = false, 1000);
    }

    public void showTurnOffNewsDialog() {
        // Keeps the toggle on until the user confirms. The listener then sees news still enabled
        // with isChecked true and does nothing.
        dailyNewsToggle.setChecked(true);
        new MaterialDialog.Builder(l())
                .a(R.string.lbl_daily_weather_news)
                .b(R.string.lbl_confirm_turn_off_weather_news)
                .d(R.string.txt_turn_off)
                .b((dialog, which) -> {
                    WeatherNewsHelper.setWeatherNewsEnabled(l(), false);
                    // News is disabled before unchecking, so the listener finds it already off and
                    // doesn't open this dialog again.
                    dailyNewsToggle.setChecked(false);
                })
                .c(R.string.txt_keep)
                .b().show();

    }

    public void updateFullVersionVisibility() {
        // Only hides the full-version entry; it is never shown again here once hidden.
        if (AppConfig.isProVersion) {
            fullVersionLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Safe before the view exists; calls made before initViews are ignored.
     */
    public void setRateHidden(boolean hidden) {
        if (rateLayout != null) {
            if (hidden) rateLayout.setVisibility(View.GONE);
            else rateLayout.setVisibility(View.VISIBLE);
        }
    }

    private void startLockScreen() {
        Toast.makeText(l(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
        Intent lockIntent = new Intent(n(), ServiceLockScreen.class);
        n().startService(lockIntent);
    }

    private void confirmStopLockScreen() {
        AlertDialog.Builder builder = new AlertDialog.Builder(l());
        builder.setMessage(R.string.txt_off_lock_screen);
        builder.setPositiveButton(l().getString(R.string.txt_turn_off), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                n().stopService(new Intent(n(), ServiceLockScreen.class));
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, n());
                settingsListener.onLockSettingChanged(false, "LOCK_SETTINGS");
            }
        });
        builder.setNegativeButton(l().getString(R.string.txt_keep), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Re-checks the toggle without triggering the enable path, since the user chose to
                // keep the lock screen.
                ignoreToggleChanges = true;
                lockScreenToggle.setChecked(true);
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Removes any fragment already tagged "dialog", so only one units dialog exists. The
     * transaction is built now and committed by showing the dialog 500 ms later.
     */
    private void showUnitSettingsDialog() {
        FragmentTransaction ft = p().a();
        Fragment prev = p().a("dialog");
        if (prev != null) {
            ft.a(prev);
        }
        ft.a((String) null);

        new Handler().postDelayed(() -> {
            UnitSettingsDialogFragment newFragment = UnitSettingsDialogFragment.newInstance();
            newFragment.a(ft, "dialog");
        }, 500);
    }

    /**
     * Builds the list as: Auto at index 0, English at 1, then the detected country's language at 2
     * if it is supported and not English, then all other supported languages sorted by native
     * display name. English is skipped in the loop so it appears once. The detected language also
     * stays in the sorted part. For example, a country mapping to "fr" gives [Auto, English,
     * Français, …, Français, …].
     */
    private void showLanguageDialog(String countryCode) {
        String[] languageArray = l().getResources().getStringArray(R.array.key_language_support);
        List<String> languageList = new ArrayList<>();
        String currCountry = l().getString(R.string.lbl_auto);
        boolean hasDisGetPosition = false;
        String disGetPosition = WeatherUtils.getLanguageForCountry(l(), countryCode);
        for (String langCode : languageArray) {
            String[] subLang = langCode.split("-");
            Locale locale;
            if (subLang.length > 1) {
                locale = new Locale(subLang[0], subLang[1]);
            } else {
                locale = new Locale(langCode);
            }
            // currCountry keeps the "Auto" label unless the saved language matches an entry.
            // Because the list is matched case-insensitively, Auto is preselected by default.
            if (langCode.equalsIgnoreCase(LocaleHelper.getLanguage(l()))) {
                currCountry = locale.getDisplayName(locale);
            }
            if (!langCode.equalsIgnoreCase("en")) {
                if (langCode.equalsIgnoreCase(disGetPosition) && !disGetPosition.equalsIgnoreCase("en")) {
                    hasDisGetPosition = true;
                }
                languageList.add(WeatherUtils.capitalize(locale.getDisplayName(locale)));
            }
        }
        Collections.sort(languageList);
        // Inserted before English and Auto, so after those two insertions it ends up at index 2.
        if (!disGetPosition.equalsIgnoreCase("en") && hasDisGetPosition) {
            languageList.add(0, WeatherUtils.capitalize(new Locale(disGetPosition).getDisplayName(new Locale(disGetPosition))));
        }
        languageList.add(0, WeatherUtils.capitalize(new Locale("en").getDisplayName(new Locale("en"))));
        languageList.add(0, WeatherUtils.capitalize(l().getString(R.string.lbl_auto)));
        int currentPosition = 0;
        for (int i = 0; i < languageList.size(); i++) {
            if (languageList.get(i).equalsIgnoreCase(currCountry)) {
                currentPosition = i;
                break;
            }
        }
        int initPosition = currentPosition;
        LocaleHelper.getLanguage(l());
        new MaterialDialog.Builder(l())
                .a(R.string.lbl_select_language)
                .a(languageList)
                .a(currentPosition, (dialog, itemView, position, text) -> true)
                .c(R.string.Done)
                .a((dialog, which) -> {
                    // Nothing is saved and there is no restart when the selection is unchanged.
                    if (dialog.h() != initPosition) {
                        // Index 0 is always the Auto entry added last at the front of the list.
                        if (dialog.h() == 0) {
                            LocaleHelper.setLanguage(l(), "auto");
                            restartApp();
                            return;
                        }
                        String toLang = languageList.get(dialog.h());
                        for (String langCode : languageArray) {
                            String[] subLang = langCode.split("-");
                            Locale locale;
                            if (subLang.length > 1) {
                                locale = new Locale(subLang[0], subLang[1]);
                            } else {
                                locale = new Locale(langCode);
                            }
                            // The chosen language is found by comparing its display name with each
                            // supported code's display name. The first code whose name matches
                            // wins, so both copies of a detected language resolve to the same
                            // code.
                            if (toLang.equalsIgnoreCase(locale.getDisplayName(locale))) {
                                LocaleHelper.setLanguage(l(), langCode);
                                restartApp();
                                return;
                            }
                        }
                    }
                }).c();
    }

    /**
     * Shows a non-cancelable message for 3 seconds, then reposts the ongoing notification and
     * refreshes widgets so they pick up the new language. It then starts MainActivity in a cleared
     * task.
     */
    private void restartApp() {
        MaterialDialog mProgressDialog = new MaterialDialog.Builder(l())
                .b(R.string.msg_restart_to_change_config).a(false).b(false).c();
        new Handler().postDelayed(() -> {
            mProgressDialog.dismiss();
            if (ongoingNotificationToggle.isChecked()) {
                NotificationHelper.showOngoingNotification(l());
            }
            WeatherUtils.refreshWidgets(l());
            Intent mStartActivity = new Intent(l(), MainActivity.class);
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            l().startActivity(mStartActivity);

        }, 3000);
    }

    /**
     * The SIM/network source is concatenated before the IP source, and empty codes are filtered
     * out. If the chain errors, the dialog still opens using "US".
     */
    @SuppressLint("CheckResult")
    void selectLanguageByCountry() {
        g_2.a(getSimCountryCode(), getCountryCodeByIp())
                .a(s -> {
                    DebugLog.loge("concat filter: " + s);
                    return !TextUtils.isEmpty(s);
                })
                .b("US")
                .b(a.a.i.a_2.b())
                .a(a.a.a.b.a_2.a())
                .a(s -> showLanguageDialog(s), e -> showLanguageDialog("US"));
    }

    /**
     * Emits the cached code without a network call when one is stored. Only non-empty responses
     * are cached, stored as received. A fresh response is emitted lower-cased, but a cached one is
     * emitted as stored, so case differs between the first run and later runs. For example, "FR"
     * is emitted as "fr" first and as "FR" afterwards.
     */
    public g_2<String> getCountryCodeByIp() {
        return g_2.a((i_2<String>) emitter -> {
            try {
                String countryCodeByIp = SharedPreference.getString(l(), "KEY_COUNTRY_CODE_BY_IP", "");
                if (!countryCodeByIp.isEmpty()) {
                    DebugLog.loge("countryCode in Preference: " + countryCodeByIp);
                    emitter.a(countryCodeByIp);
                    emitter.H_();
                    return;
                }
            } catch (Exception e) {
                // A preference read failure emits an empty string, which the filter in
                // selectLanguageByCountry drops.
                emitter.a("");
                emitter.H_();
                return;
            }
            try {
                HttpClient httpClient = new HttpClient();
                String response = httpClient.download("http://gsp1.apple.com/pep/gcc");
                if (response != null && !response.isEmpty()) {
                    SharedPreference.setString(l(), "KEY_COUNTRY_CODE_BY_IP", response);
                }
                DebugLog.loge("response: " + response);
                // A null response throws here. The catch swallows it, and the stream completes
                // without a value.
                emitter.a(response.toLowerCase());
            } catch (Exception ignored) {
            }
            emitter.H_();
        });
    }

    //SIM
    private g_2<String> getSimCountryCode() {
        return g_2.a((i_2<String>) emitter -> {
            try {
                TelephonyManager tm = (TelephonyManager) l().getSystemService(Context.TELEPHONY_SERVICE);
                String simCountry = tm.getSimCountryIso();
                if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
                    emitter.a(simCountry.toLowerCase(Locale.US));
                } else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                    String networkCountry = tm.getNetworkCountryIso();
                    if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
                        emitter.a(networkCountry.toLowerCase(Locale.US));
                    }
                }
            } catch (Exception e) {
                emitter.a("");
            }
            emitter.H_();
        });
    }

    private void closeDrawer() {
        if (drawerLayout != null) drawerLayout.i(drawerView);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_report_problem:
                closeDrawer();
                AppState.reportProblem(l());
                break;
            case R.id.llHome:
                selectItem(1, true);
                closeDrawer();
                break;
            case R.id.llShare:
                closeDrawer();
                AppState.shareApp(n());
                break;
            case R.id.llMoreApp:
                closeDrawer();
                AppState.openMoreApps(l());
                break;
            case R.id.ll_get_full_version:
                closeDrawer();
                AppState.openFullVersion(l());
                break;
            case R.id.llNavigation:
                break;
            case R.id.llWeatherRadar:
                closeDrawer();
                if (l() instanceof MainActivity) {
                    ((MainActivity) l()).openRadar();
                }
                break;
            case R.id.llLocation:
                closeDrawer();
                // Locks the drawer closed while the location screen is shown. This code does not
                // unlock it.
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                selectItem(0, true);
                break;
            case R.id.ll_weather_widgets:
                closeDrawer();
                a(new Intent(l(), AppWidgetsGuideActivity.class));
                break;
            case R.id.ll_unit_settings:
                closeDrawer();
                showUnitSettingsDialog();
                break;
            case R.id.ll_languages_settings:
                closeDrawer();
                selectLanguageByCountry();
                break;
            case R.id.llRate:
                closeDrawer();
                WeatherUtils.rateApp(l());
                break;
            case R.id.iv_auto_start_description:
                showAutoStartDialog();
                break;
        }
    }

    private void showAutoStartDialog() {
        new MaterialDialog.Builder(l())
                .b(R.string.lbl_enable_auto_start_content)
                .c(R.string.lbl_ok_got_it).b().show();
    }

    /**
     * drawerView and drawerLayout are static and shared by all instances, so the last setUp call
     * wins. closeDrawer and selectItem skip closing while drawerLayout is null.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        drawerView = n().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;
        drawerToggle = new ActionBarDrawerToggle(n(),
                drawerLayout,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close) {
            @Override
            public void b(View drawerView) {
                super.b(drawerView);
                if (!t()) {
                    return;
                }
                n().d();
            }

            @Override
            public void a(View drawerView) {
                super.a(drawerView);
                if (!t()) {
                    return;
                }
                // Records the first drawer open once, so the learned flag persists across
                // launches.
                if (!drawerLearned) {
                    drawerLearned = true;
                    PreferenceManager.getDefaultSharedPreferences(n()).edit()
                            .putBoolean("navigation_drawer_learned", true).apply();
                }
                n().d();
            }
        };
        // Posted so the toggle is configured after the drawer layout has been attached and laid
        // out.
        this.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.a(false);
                drawerToggle.a();
            }
        });

    }

    /**
     * Fails fast if the host activity does not implement NavigationDrawerCallbacks, since
     * selectItem reports selections through it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    "Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void d() {
        super.d();
        // Cleared so selectItem called after detaching updates only the stored position.
        callbacks = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean a(MenuItem item) {
        return drawerToggle.onOptionsItemSelected(item) || super.a(item);
    }

    /**
     * Position 0 opens locations and 1 opens home, matching onClick.
     */
    public void selectItem(int position, boolean update) {
        selectedPosition = position;
        if (drawerLayout != null && update) {
            drawerLayout.i(drawerView);
        }
        if (callbacks != null) {
            callbacks.onItemSelected(selectedPosition);
        }
    }

    @Override
    public void onLockSettingChanged(boolean isEnabled, String source) {
        // Set and cleared around setChecked. If the state really changes, the listener swallows it
        // and clears the flag itself; if not, the second assignment clears it.
        ignoreToggleChanges = true;
        lockScreenToggle.setChecked(isEnabled);
        ignoreToggleChanges = false;
        lockSource = source;
    }

    @Override
    public void onUnitsChanged() {
        super.onUnitsChanged();
    }

    @Override
    public void onWeatherDataChanged() {
        super.onWeatherDataChanged();
    }

    @Override
    public void onHourlyDataChanged() {
        super.onHourlyDataChanged();
    }

    public interface NavigationDrawerCallbacks {
        void onItemSelected(int position);
    }
}
