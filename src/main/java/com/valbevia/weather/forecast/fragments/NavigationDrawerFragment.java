/*
 * Runs the app's side navigation drawer. Its rows open screens and dialogs, and five toggle
 * switches mirror stored settings for the lock screen, daily notification, ongoing notification,
 * daily news and dark background. onAttach takes the host as NavigationDrawerCallbacks. onCreate
 * registers an unlock broadcast receiver and an EventBus subscription, and onDestroy removes both.
 * onCreateView inflates and wires the views, and onResume copies the stored settings back into the
 * toggles. The host must call setUp before drawer or options-menu events arrive, and
 * setSettingsListener before the lock toggle is used. Lock state moves both ways through
 * LockSettingsListener, and ignoreToggleChanges keeps programmatic toggle changes from re-running
 * the lock logic.
 */
package com.valbevia.weather.forecast.fragments;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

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
import com.valbevia.weather.forecast.weather.listeners.LockSettingsListener;
import com.valbevia.weather.forecast.widget_guide.AppWidgetsGuideActivity;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.utility.SharedPreference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the click handler for every drawer row and as the host's lock listener, so lock changes
 * made elsewhere come back through onLockSettingsChanged.
 */
public class NavigationDrawerFragment extends WeatherBaseFragment implements View.OnClickListener, LockSettingsListener {

    /**
     * Both statics are assigned in setUp and stay null until it runs, which is why closeDrawer and
     * selectItem null-check drawerLayout; being static, they are shared by every instance of this
     * fragment.
     */
    public static View drawerView;
    public static DrawerLayout drawerLayout;

    /**
     * Mirrors the navigation_drawer_learned preference; onDrawerOpened sets it and persists it
     * once, on the first opening.
     */
    private boolean drawerLearned;
    private View rootView;
    /**
     * Position values used in this code: 0 for the location screen and 1 for Home, both passed on
     * to NavigationDrawerCallbacks.onItemSelected.
     */
    private int selectedPosition = 1;
    private NavigationDrawerCallbacks callbacks;
    private MainActivity hostActivity;
    /**
     * Created in setUp; onOptionsItemSelected dereferences it, so a menu event before setUp would
     * fail.
     */
    private static ActionBarDrawerToggle drawerToggle;
    /**
     * Receives lock changes started from this drawer, both enabling and the confirmed turn-off; it
     * must be set before the user touches the lock toggle, because both paths call it without a
     * null check.
     */
    private LockSettingsListener settingsListener;
    private String lockSource;
    private LinearLayout rateLayout;
    private View fullVersionLayout;
    private ToggleButton lockScreenToggle, notificationToggle, ongoingNotificationToggle, dailyNewsToggle, darkBackgroundToggle;
    private ForecastHelper notificationChecker;
    /**
     * Stays true until one second after initViews and makes the ongoing-notification listener
     * return early, so setChecked calls in that window, including the one in the first onResume,
     * neither save the setting nor start or stop the notification.
     */
    private boolean isInitializing = true;
    /**
     * One-shot guard for the lock-screen listener. Only that listener clears it after a swallowed
     * change, apart from the explicit resets in onResume(), onLockSettingsChanged and the unlock
     * receiver.
     */
    private boolean ignoreToggleChanges = false;
    /**
     * Re-reads the lock and notification preferences when the unlock broadcast arrives. It is
     * registered in onCreate() and unregistered in onDestroy(), and the two must stay paired on the same
     * activity.
     */
    private BroadcastReceiver unlockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ignoreToggleChanges = true;
            // The flag guards only the lock-screen listener, and is cleared again in case the state
            // did not change. The notification toggle below still runs its listener if its state
            // changes.
            lockScreenToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_LOCK_SCREEN", getActivity())));
            ignoreToggleChanges = false;
            notificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_NOTIFICATION", getActivity())));
        }
    };

    /**
     * The host supplies the object that receives lock changes initiated from this drawer.
     */
    public void setSettingsListener(LockSettingsListener settingsListener) {
        this.settingsListener = settingsListener;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the lock-screen listener checks this flag. Each other toggle's listener still runs
        // if its setChecked below changes the state; it then writes back the value just read, or,
        // for daily news, does nothing because the stored state already matches.
        ignoreToggleChanges = true;
        notificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_NOTIFICATION", getActivity())));
        ongoingNotificationToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", getActivity()));
        lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
        dailyNewsToggle.setChecked(WeatherNewsHelper.isWeatherNewsEnabled(getContext()));
        darkBackgroundToggle.setChecked(SharedPreference.getBoolean(getContext(), "KEY_DARK_BACKGROUND_ENABLE", false));
        // Cleared here because, if the lock toggle's state did not change, its listener never ran
        // to consume the flag.
        ignoreToggleChanges = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Its areNotificationsEnabled result decides whether the notification toggles act at all.
        notificationChecker = new ForecastHelper(getContext());
        drawerLearned = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("navigation_drawer_learned", false);
        if (savedInstanceState != null) {
            // Restores the drawer selection saved in onSaveInstanceState(); otherwise it defaults to 1, the Home
            // entry.
            selectedPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
        }
        // The host must be a MainActivity or this cast throws; the reference is kept so onDestroy
        // unregisters the receiver on the same activity it was registered with.
        hostActivity = (MainActivity) getActivity();
        hostActivity.registerReceiver(unlockReceiver, new IntentFilter("com.valbevia.weather.forecast.unlock"));
        setHasOptionsMenu(true);
        // Paired with the unregister in onDestroy; onMessageEvent is the subscriber.
        EventBus.getDefault().register(this);

    }

    @Override
    public void onDestroy() {
        hostActivity.unregisterReceiver(unlockReceiver);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Delivered on the main thread. Only WEATHER_NEWS_STATUS_CHANGED is handled, and the null
     * check covers events that arrive before onCreateView has found the toggle. The resulting
     * setChecked re-enters the daily-news listener, which does nothing because the stored state
     * already matches.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event event) {
        if (event == Event.WEATHER_NEWS_STATUS_CHANGED && dailyNewsToggle != null) {
            dailyNewsToggle.setChecked(WeatherNewsHelper.isWeatherNewsEnabled(getContext()));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate so the drawer selection survives recreation.
        outState.putInt("selected_navigation_drawer_position", selectedPosition);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        rootView = inflater.inflate(
                R.layout.fragment_navigation_drawer, container, false);
        setHasOptionsMenu(true);
        initViews();
        // Hands this fragment to the host as its lock listener, so lock changes made outside the
        // drawer update the toggle through onLockSettingsChanged.
        hostActivity.setLockListener(this);
        return rootView;
    }

    /**
     * Requires rootView to be inflated. Each toggle gets its stored state before its listener is
     * attached, so the initial setChecked calls here fire no listener. The delayed reset at the
     * end only covers later programmatic changes.
     */
    public void initViews() {
        TextView tvVersion = (TextView) rootView.findViewById(R.id.tv_version);
        try {
            // Fills the version label from the package's versionName; any failure leaves the label
            // as the layout defines it.
            PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            tvVersion.setText(getResources().getString(R.string.app_version) + " " + pInfo.versionName);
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

        // The auto-start hint icon is only made visible here, never hidden, so its default comes
        // from the layout.
        if (WeatherUtils.shouldShowAutoStart(getContext())) {
            ivAutoStartDescription.setVisibility(View.VISIBLE);
        }
        fullVersionLayout = rootView.findViewById(R.id.rl_get_full_version);
        lockScreenToggle = (ToggleButton) rootView.findViewById(R.id.tg_lock_screen);
        notificationToggle = (ToggleButton) rootView.findViewById(R.id.tg_alarm);
        ongoingNotificationToggle = (ToggleButton) rootView.findViewById(R.id.tg_notifi_ongoing);
        dailyNewsToggle = (ToggleButton) rootView.findViewById(R.id.tg_daily_weather_news);
        darkBackgroundToggle = (ToggleButton) rootView.findViewById(R.id.tg_dark_background);
        // The radar row is shown only on API 19 (KitKat) through API 25; below 19 or from 26
        // (Oreo) it is removed.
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
        // The notification toggle accepts touches only while the system allows this app to post
        // notifications.
        if (notificationChecker.areNotificationsEnabled()) {
            notificationToggle.setClickable(true);
            ongoingNotificationToggle.setChecked(true);
        } else {
            notificationToggle.setClickable(false);
            ongoingNotificationToggle.setChecked(false);
        }
        notificationToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION", getActivity()));
        // KEY_NOTIFICATION_ONGOING is read here as a string and parsed, while onResume() reads the same
        // key through getBooleanSPR.
        ongoingNotificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_NOTIFICATION_ONGOING", getActivity())));
        lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
        // If the flag is set, one change is swallowed and the flag cleared. Otherwise unchecking
        // asks for confirmation while the toggle already shows off. Checking with overlay
        // permission saves the setting, notifies the listener and starts the lock service. Without
        // permission it requests it and leaves the preference unchanged.
        lockScreenToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (ignoreToggleChanges) {
                ignoreToggleChanges = false;
                return;
            }

            if (!isChecked) {
                confirmStopLockScreen();
            } else {
                if (RuntimePermissions.checkOverlayPermission(getActivity())) {
                    PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getActivity());
                    settingsListener.onLockSettingsChanged(true, "LOCK_SETTINGS");
                    startLockScreen();
                } else {
                    // Set so that the next state change, such as the reset to the stored value
                    // when the user comes back, does not open the turn-off confirmation.
                    ignoreToggleChanges = true;
                    WeatherUtils.requestOverlayPermission(getActivity());
                }
            }
        });
        // Without system notification permission only a toast is shown, and the toggle keeps its
        // new position while the preference stays unchanged. The value is stored as the strings
        // "true" and "false", which onResume and the unlock receiver parse back.
        notificationToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (notificationChecker.areNotificationsEnabled()) {
                if (isChecked) {
                    NotificationHelper.enableDailyNotification(getContext());
                    PreferenceHelper.saveStringSPR("KEY_NOTIFICATION", "true", getActivity());
                } else {
                    NotificationHelper.disableDailyNotification(getContext());
                    PreferenceHelper.saveStringSPR("KEY_NOTIFICATION", "false", getActivity());
                }
            } else {
                Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
            }
        });
        // Unlike KEY_NOTIFICATION, this setting is stored as a real boolean.
        ongoingNotificationToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isInitializing) {
                return;
            }
            if (notificationChecker.areNotificationsEnabled()) {
                if (isChecked) {
                    NotificationHelper.enableOngoingNotification(getContext());
                    PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, getActivity());
                } else {
                    NotificationHelper.disableOngoingNotification(getContext());
                    PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", false, getActivity());
                }
            } else {
                Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
            }
        });
        // Turning on enables news only if it was off, then asks the host for its
        // overlay-permission dialog. Turning off while news is enabled either disables it at once,
        // when the host's openSettingsRequested flag is set, which is then cleared, or asks for
        // confirmation.
        dailyNewsToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                if (!WeatherNewsHelper.isWeatherNewsEnabled(getContext())) {
                    WeatherNewsHelper.setWeatherNewsEnabled(getContext(), true);
                    ((MainActivity) getContext()).showOverlayPermissionDialog(false);
                }
            } else {
                if (WeatherNewsHelper.isWeatherNewsEnabled(getContext())) {
                    if (((MainActivity) getContext()).openSettingsRequested) {
                        WeatherNewsHelper.setWeatherNewsEnabled(getContext(), false);
                        dailyNewsToggle.setChecked(false);
                        ((MainActivity) getContext()).openSettingsRequested = false;
                    } else {
                        showTurnOffNewsDialog();
                    }
                }
            }
        });
        // The posted event carries no on/off value. The new state exists only in
        // KEY_DARK_BACKGROUND_ENABLE, which is written before the event is posted, and widgets are
        // refreshed in both cases.
        darkBackgroundToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                SharedPreference.setBoolean(getContext(), "KEY_DARK_BACKGROUND_ENABLE", true);
                EventBus.getDefault().post(Event.DARK_BACKGROUND_ENABLE);
            } else {
                SharedPreference.setBoolean(getContext(), "KEY_DARK_BACKGROUND_ENABLE", false);
                EventBus.getDefault().post(Event.DARK_BACKGROUND_ENABLE);
            }
            WeatherUtils.updateWidgets(getContext());
        });
        updateFullVersionVisibility();
        // The Handler is created on the main thread here, so the flag is cleared on that thread
        // about 1000 ms after the views are wired.
        new Handler().postDelayed(() -> isInitializing = false, 1000);
    }

    /**
     * The toggle is first turned back on, so it shows news as on until the user confirms. That
     * change re-enters the listener with true while news is still enabled, so nothing else
     * happens. "Turn off" disables news and unchecks the toggle, and the second re-entry finds
     * news already disabled. "Keep" needs no action.
     */
    public void showTurnOffNewsDialog() {
        dailyNewsToggle.setChecked(true);
        new MaterialDialog.Builder(getContext())
                .title(R.string.lbl_daily_weather_news)
                .content(R.string.lbl_confirm_turn_off_weather_news)
                .negativeText(R.string.txt_turn_off)
                .onNegative((dialog, which) -> {
                    WeatherNewsHelper.setWeatherNewsEnabled(getContext(), false);
                    dailyNewsToggle.setChecked(false);
                })
                .positiveText(R.string.txt_keep)
                .build().show();

    }

    /**
     * Only hides the full-version row when the pro flag is set; nothing here shows it again.
     */
    public void updateFullVersionVisibility() {
        if (AppConfig.isProVersion) {
            fullVersionLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Safe to call before onCreateView, when rateLayout is still null; the call is then ignored.
     */
    public void setRateHidden(boolean hidden) {
        if (rateLayout != null) {
            if (hidden) rateLayout.setVisibility(View.GONE);
            else rateLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the lock-screen service from the host activity after telling the user.
     */
    private void startLockScreen() {
        Toast.makeText(getContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
        Intent lockIntent = new Intent(getActivity(), ServiceLockScreen.class);
        getActivity().startService(lockIntent);
    }

    /**
     * Runs after the toggle has already been unchecked. "Turn off" stops the service, saves false
     * and notifies the settings listener. "Keep" sets the flag and re-checks the toggle, so the
     * listener swallows that change. The dialog cannot be cancelled, so one of the two paths
     * always runs.
     */
    private void confirmStopLockScreen() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.txt_off_lock_screen);
        builder.setPositiveButton(getContext().getString(R.string.txt_turn_off), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getActivity().stopService(new Intent(getActivity(), ServiceLockScreen.class));
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, getActivity());
                settingsListener.onLockSettingsChanged(false, "LOCK_SETTINGS");
            }
        });
        builder.setNegativeButton(getContext().getString(R.string.txt_keep), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ignoreToggleChanges = true;
                lockScreenToggle.setChecked(true);
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Any earlier fragment tagged "dialog" is removed in the same transaction. That transaction is
     * not committed here: show() commits it about 500 ms later, together with the new dialog and
     * the back-stack entry.
     */
    private void showUnitSettingsDialog() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        new Handler().postDelayed(() -> {
            UnitSettingsDialogFragment newFragment = UnitSettingsDialogFragment.newInstance();
            newFragment.show(ft, "dialog");
        }, 500);
    }

    /**
     * Builds the list as "Auto" at index 0 and English at index 1, then the detected language if
     * it is supported and not English, then all other supported languages sorted by their own
     * display names. For supported codes {"en","fr","de"} with detected "fr", the sorted part is
     * [Deutsch, Français], and the final list is [Auto, English, Français, Deutsch, Français], so
     * the detected name can appear twice.
     */
    private void showLanguageDialog(String countryCode) {
        String[] languageArray = getContext().getResources().getStringArray(R.array.key_language_support);
        List<String> languageList = new ArrayList<>();
        String currentLanguageName = getContext().getString(R.string.lbl_auto);
        boolean hasDetectedLanguage = false;
        String detectedLanguage = WeatherUtils.getLanguageForCountry(getContext(), countryCode);
        for (String langCode : languageArray) {
            String[] subLang = langCode.split("-");
            Locale locale;
            // Codes with a hyphen, such as "pt-BR", become a language-plus-country Locale, so
            // their display name includes the country.
            if (subLang.length > 1) {
                locale = new Locale(subLang[0], subLang[1]);
            } else {
                locale = new Locale(langCode);
            }
            // currentLanguageName keeps the "Auto" label unless the saved language matches an entry.
            // Because the list is matched case-insensitively, Auto is preselected by default.
            if (langCode.equalsIgnoreCase(LocaleHelper.getLanguage(getContext()))) {
                currentLanguageName = locale.getDisplayName(locale);
            }
            // English is skipped here because it is always inserted at index 1 after sorting.
            if (!langCode.equalsIgnoreCase("en")) {
                if (langCode.equalsIgnoreCase(detectedLanguage) && !detectedLanguage.equalsIgnoreCase("en")) {
                    hasDetectedLanguage = true;
                }
                languageList.add(WeatherUtils.capitalize(locale.getDisplayName(locale)));
            }
        }
        Collections.sort(languageList);
        if (!detectedLanguage.equalsIgnoreCase("en") && hasDetectedLanguage) {
            languageList.add(0, WeatherUtils.capitalize(Locale.forLanguageTag(detectedLanguage).getDisplayName(Locale.forLanguageTag(detectedLanguage))));
        }
        languageList.add(0, WeatherUtils.capitalize(new Locale("en").getDisplayName(new Locale("en"))));
        languageList.add(0, WeatherUtils.capitalize(getContext().getString(R.string.lbl_auto)));
        // The preselected row is the first whose name matches currentLanguageName, ignoring case;
        // with no match it stays 0, the Auto row.
        int currentPosition = 0;
        for (int i = 0; i < languageList.size(); i++) {
            if (languageList.get(i).equalsIgnoreCase(currentLanguageName)) {
                currentPosition = i;
                break;
            }
        }
        // Copied into an effectively final variable so the positive-button lambda can tell whether
        // the selection changed.
        int initPosition = currentPosition;
        LocaleHelper.getLanguage(getContext());
        new MaterialDialog.Builder(getContext())
                .title(R.string.lbl_select_language)
                .items(languageList)
                .itemsCallbackSingleChoice(currentPosition, (dialog, itemView, position, text) -> true)
                .positiveText(R.string.Done)
                .onPositive((dialog, which) -> {
                    // An unchanged selection does nothing. Index 0 stores "auto". Any other row is
                    // mapped back to a code by comparing its text with each supported locale's
                    // uncapitalized display name, ignoring case. The app restarts only if a code
                    // matches; for example, the English row matches the "en" entry.
                    if (dialog.getSelectedIndex() != initPosition) {
                        if (dialog.getSelectedIndex() == 0) {
                            LocaleHelper.setLanguage(getContext(), "auto");
                            restartApp();
                            return;
                        }
                        String toLang = languageList.get(dialog.getSelectedIndex());
                        for (String langCode : languageArray) {
                            String[] subLang = langCode.split("-");
                            Locale locale;
                            if (subLang.length > 1) {
                                locale = new Locale(subLang[0], subLang[1]);
                            } else {
                                locale = new Locale(langCode);
                            }
                            if (toLang.equalsIgnoreCase(locale.getDisplayName(locale))) {
                                LocaleHelper.setLanguage(getContext(), langCode);
                                restartApp();
                                return;
                            }
                        }
                    }
                }).show();
    }

    /**
     * Shows a non-cancellable message for 3000 ms. It then re-posts the ongoing notification if
     * that toggle is on, refreshes the widgets, and starts MainActivity with NEW_TASK and
     * CLEAR_TASK so the existing task is cleared and the activity is rebuilt under the new
     * language setting.
     */
    private void restartApp() {
        MaterialDialog mProgressDialog = new MaterialDialog.Builder(getContext())
                .content(R.string.msg_restart_to_change_config).cancelable(false).canceledOnTouchOutside(false).show();
        new Handler().postDelayed(() -> {
            mProgressDialog.dismiss();
            if (ongoingNotificationToggle.isChecked()) {
                NotificationHelper.enableOngoingNotification(getContext());
            }
            WeatherUtils.updateWidgets(getContext());
            Intent mStartActivity = new Intent(getContext(), MainActivity.class);
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            getContext().startActivity(mStartActivity);

        }, 3000);
    }

    /**
     * concat subscribes to the IP lookup only if the SIM lookup completes without a non-empty
     * code, and first() takes the earliest code that passes the filter. Empty results are dropped,
     * "US" is used when neither source yields a code, and any error also opens the dialog with
     * "US". The lookups run on the io scheduler and the dialog opens on the main thread.
     */
    @SuppressLint("CheckResult")
    void selectLanguageByCountry() {
        Observable.concat(getSimCountryCode(), getCountryCodeByIp())
                .filter(s -> {
                    DebugLog.loge("concat filter: " + s);
                    return !TextUtils.isEmpty(s);
                })
                .first("US")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(s -> showLanguageDialog(s), e -> showLanguageDialog("US"));
    }

    /**
     * A non-empty cached KEY_COUNTRY_CODE_BY_IP is emitted as stored, with no download. Otherwise
     * the response is downloaded, cached when non-empty, and emitted lower-cased. If the download
     * throws or returns null, the exception is swallowed and the source completes without a value.
     */
    public Observable<String> getCountryCodeByIp() {
        return Observable.create((ObservableOnSubscribe<String>) emitter -> {
            try {
                String countryCodeByIp = SharedPreference.getString(getContext(), "KEY_COUNTRY_CODE_BY_IP", "");
                if (!countryCodeByIp.isEmpty()) {
                    DebugLog.loge("countryCode in Preference: " + countryCodeByIp);
                    emitter.onNext(countryCodeByIp);
                    emitter.onComplete();
                    return;
                }
            } catch (Exception e) {
                // An empty string is emitted so the stream completes normally; the filter in
                // selectLanguageByCountry then drops it.
                emitter.onNext("");
                emitter.onComplete();
                return;
            }
            try {
                HttpClient httpClient = new HttpClient();
                String response = httpClient.download("http://gsp1.apple.com/pep/gcc");
                if (response != null && !response.isEmpty()) {
                    SharedPreference.setString(getContext(), "KEY_COUNTRY_CODE_BY_IP", response);
                }
                DebugLog.loge("response: " + response);
                emitter.onNext(response.toLowerCase());
            } catch (Exception ignored) {
            }
            emitter.onComplete();
        });
    }

    //SIM
    private Observable<String> getSimCountryCode() {
        return Observable.create((ObservableOnSubscribe<String>) emitter -> {
            try {
                TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
                String simCountry = tm.getSimCountryIso();
                if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
                    emitter.onNext(simCountry.toLowerCase(Locale.US));
                } else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                    String networkCountry = tm.getNetworkCountryIso();
                    if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
                        emitter.onNext(networkCountry.toLowerCase(Locale.US));
                    }
                }
            } catch (Exception e) {
                emitter.onNext("");
            }
            emitter.onComplete();
        });
    }

    /**
     * Does nothing until setUp has supplied the drawer.
     */
    private void closeDrawer() {
        if (drawerLayout != null) drawerLayout.closeDrawer(drawerView);
    }

    /**
     * Most rows close the drawer before acting. The navigation row does nothing, and the
     * auto-start icon opens its dialog with the drawer left open.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_report_problem:
                closeDrawer();
                AppState.reportProblem(getContext());
                break;
            case R.id.llHome:
                selectItem(1, true);
                closeDrawer();
                break;
            case R.id.llShare:
                closeDrawer();
                AppState.shareApp(getActivity());
                break;
            case R.id.llMoreApp:
                closeDrawer();
                AppState.openMoreApps(getContext());
                break;
            case R.id.ll_get_full_version:
                closeDrawer();
                AppState.openProVersion(getContext());
                break;
            case R.id.llNavigation:
                break;
            case R.id.llWeatherRadar:
                closeDrawer();
                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).openRadar();
                }
                break;
            case R.id.llLocation:
                closeDrawer();
                // MainActivity locks the drawer closed once the location screen really opens.
                selectItem(0, true);
                break;
            case R.id.ll_weather_widgets:
                closeDrawer();
                startActivity(new Intent(getContext(), AppWidgetsGuideActivity.class));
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
                WeatherUtils.rateApp(getContext());
                break;
            case R.id.iv_auto_start_description:
                showAutoStartDialog();
                break;
        }
    }

    private void showAutoStartDialog() {
        new MaterialDialog.Builder(getContext())
                .content(R.string.lbl_enable_auto_start_content)
                .positiveText(R.string.lbl_ok_got_it).build().show();
    }

    /**
     * Must be called by the host after the fragment is attached, because getActivity is used
     * directly. Both drawer callbacks return early once the fragment is no longer added. Opening
     * the drawer records it as learned the first time. The post defers disabling the drawer
     * indicator and syncing the toggle until the drawer layout has run.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        drawerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;
        drawerToggle = new ActionBarDrawerToggle(getActivity(),
                drawerLayout,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                if (!isAdded()) {
                    return;
                }
                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }
                if (!drawerLearned) {
                    drawerLearned = true;
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                            .putBoolean("navigation_drawer_learned", true).apply();
                }
                getActivity().supportInvalidateOptionsMenu();
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        this.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.setDrawerIndicatorEnabled(false);
                drawerToggle.syncState();
            }
        });

    }

    /**
     * Fails fast with a clearer message when the host does not implement
     * NavigationDrawerCallbacks.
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
    public void onDetach() {
        super.onDetach();
        // Cleared so selectItem stops forwarding selections after detachment.
        callbacks = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the first chance to consume the menu item.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    /**
     * Records the position, closes the drawer only when update is true and setUp has run, then
     * forwards the position to the host if one is attached.
     */
    public void selectItem(int position, boolean update) {
        selectedPosition = position;
        if (drawerLayout != null && update) {
            drawerLayout.closeDrawer(drawerView);
        }
        if (callbacks != null) {
            callbacks.onItemSelected(selectedPosition);
        }
    }

    /**
     * The flag makes the lock listener swallow this change, so an update pushed from elsewhere
     * does not start or stop the service again; it is cleared afterwards in case the state did not
     * change.
     */
    @Override
    public void onLockSettingsChanged(boolean isEnabled, String source) {
        ignoreToggleChanges = true;
        lockScreenToggle.setChecked(isEnabled);
        ignoreToggleChanges = false;
        lockSource = source;
    }

    /**
     * The three unit-change callbacks only forward to WeatherBaseFragment and add nothing specific
     * to the drawer.
     */
    @Override
    public void onWindSpeedUnitChanged() {
        super.onWindSpeedUnitChanged();
    }

    @Override
    public void onTemperatureUnitChanged() {
        super.onTemperatureUnitChanged();
    }

    @Override
    public void onTimeFormatChanged() {
        super.onTimeFormatChanged();
    }

    /**
     * Implemented by the host activity; this fragment passes 0 for the location screen and 1 for
     * Home.
     */
    public interface NavigationDrawerCallbacks {
        void onItemSelected(int position);
    }
}
