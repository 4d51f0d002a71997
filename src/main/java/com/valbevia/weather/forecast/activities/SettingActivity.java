/*
 * Runs the first-run settings screen. onCreate clears a cached value, marks the first install,
 * starts a background country lookup, and forwards to MainActivity at once if a setup was saved
 * before. Otherwise the toggles feed a Settings object, the system time and date formats are read
 * as defaults, and Done writes everything to preferences, switches the notifications and starts
 * MainActivity. Each onResume asks LocationFetcher for the location, and its reply in onSuccess
 * can switch the screen to Fahrenheit and imperial units.
 */
package com.valbevia.weather.forecast.activities;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.valbevia.weather.forecast.MainActivity;
import com.valbevia.weather.forecast.R;
import com.valbevia.weather.forecast.network.LocationFetcher;
import com.valbevia.weather.forecast.network.HttpClient;
import com.valbevia.weather.forecast.network.RequestType;
import com.valbevia.weather.forecast.formatting.AppState;
import com.valbevia.weather.forecast.formatting.CountryList;
import com.valbevia.weather.forecast.formatting.ForecastHelper;
import com.valbevia.weather.forecast.formatting.NotificationHelper;
import com.valbevia.weather.forecast.formatting.CountryCodes;
import com.valbevia.weather.forecast.formatting.WeatherUtils;
import com.valbevia.weather.forecast.database.PreferenceHelper;
import com.valbevia.weather.forecast.models.LocationNetwork;
import com.valbevia.weather.forecast.models.Precipitation;
import com.valbevia.weather.forecast.models.Settings;
import com.valbevia.weather.forecast.models.WindSpeed;
import com.valbevia.weather.forecast.news.WeatherNewsHelper;
import com.valbevia.weather.forecast.weather.WeatherConstants;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.text.SimpleDateFormat;
import java.util.List;

public class SettingActivity extends BaseActivity {
    /**
     * Collects the toggle choices; none of them is persisted until Done is tapped, while the wind
     * speed unit is written to preferences at once by the dialog and by onSuccess.
     */
    private Settings settings = new Settings();
    private ToggleButton temperatureToggle, timeFormatToggle, lockScreenToggle;
    /**
     * Used only for its areNotificationsEnabled check, which decides whether the reminder toggles
     * can be tapped and whether Done changes the notifications.
     */
    private ForecastHelper permissionChecker;
    private TextView windSpeedText;
    private View windSpeedRow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // Reset the shared cached value
        AppState.cachedValue = "";
        DebugLog.loge(UtilsLib.getInfoDevices(this));

        // The flag defaults to true, so on the very first run the news is marked as shown today
        // and the flag is then cleared; later runs skip this.
        boolean isFirstInstalled = PreferenceHelper.
                getBoolean(getActivityContext(), "KEY_FIRST_APP_INSTALLED", true);
        if (isFirstInstalled) {
            WeatherNewsHelper.markShownToday(getActivityContext());
            PreferenceHelper.saveBoolean(getActivityContext(), "KEY_FIRST_APP_INSTALLED", false);
        }

        // Detect the user's country code by IP
        detectCountryCode();

        // A null saved state means a first creation rather than a recreation, which limits the
        // overlay settings redirect to that case.
        boolean rememberMe = redirectIfRemembered(savedInstanceState == null);
        if (rememberMe) { // The settings were chosen before, so the Setting screen is skipped
            return;
        }

        TextView done = (TextView) findViewById(R.id.tvDone);

        permissionChecker = new ForecastHelper(getActivityContext());

        temperatureToggle = (ToggleButton) findViewById(R.id.tgTemperature_setting);
        timeFormatToggle = (ToggleButton) findViewById(R.id.tg_format_time_setting);
        lockScreenToggle = (ToggleButton) findViewById(R.id.tgLock_settings);
        windSpeedText = (TextView) findViewById(R.id.tv_wind_speed_format);
        windSpeedRow = findViewById(R.id.rl_wind_speed_format);
        ToggleButton reminderToggle = (ToggleButton) findViewById(R.id.tgNotifi_settings);
        ToggleButton reminderOngoingToggle = (ToggleButton) findViewById(R.id.tg_notifi_second_settings);
        // Both detect calls need the views found above; detectTimeFormat checks timeFormatToggle,
        // whose listener then also sets the 12h flag.
        detectTimeFormat();
        detectDateFormat();
        // The stored name goes through valueOf, so a value that is not a WindSpeed constant
        // throws; with nothing stored Kmh is used.
        WindSpeed windSpeed = WindSpeed.valueOf(SharedPreference.getString(getActivityContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()));
        windSpeedText.setText(WeatherUtils.getWindSpeedLabel(getActivityContext(), windSpeed));

        assert temperatureToggle != null;
        temperatureToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.isTemperatureF = isChecked;
            }
        });

        assert timeFormatToggle != null;
        timeFormatToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.isTimeFormat12 = isChecked;
            }
        });
        lockScreenToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking the toggle without overlay permission opens the permission request, yet
                // the choice is recorded anyway; onActivityResult unchecks it later if the
                // permission is still missing.
                if (isChecked) {
                    if (!RuntimePermissions.checkOverlayPermission(SettingActivity.this)) {
                        WeatherUtils.requestOverlayPermission(SettingActivity.this);
                    }
                }
                settings.isLockScreen = isChecked;
            }
        });

        reminderToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.isDailyNotification = isChecked;
            }
        });
        reminderOngoingToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.isOngoingNotification = isChecked;
            }
        });

        // With notifications disabled both reminder toggles keep their initial state and cannot be
        // changed.
        if (permissionChecker.areNotificationsEnabled()) {
            reminderToggle.setClickable(true);
            reminderOngoingToggle.setClickable(true);
        } else {
            reminderToggle.setClickable(false);
            reminderOngoingToggle.setClickable(false);
        }

        windSpeedRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showWindSpeedDialog();
            }
        });

        assert done != null;
        done.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // MainActivity is started before the preferences are written. The KEY_REMEMBER
                // string "true" is what redirectIfRemembered parses on the next launch to skip
                // this screen. Some flags are saved as strings and others as booleans, so each
                // reader has to use the same form as its writer.
                Intent intent = new Intent(getActivityContext(), MainActivity.class);
                startActivity(intent);
                overridePendingTransition(R.animator.slidein_left, R.animator.slideout_left);
                PreferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", true, getActivityContext());
                PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", BaseActivity.getCurrentActivity());
                PreferenceHelper.saveObjectSPR(settings, "KEY_SETTINGS", getActivityContext());
                PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", settings.isTimeFormat12 + "", BaseActivity.getCurrentActivity());
                PreferenceHelper.saveStringSPR("KEY_TEMPERATURE", settings.isTemperatureF + "", BaseActivity.getCurrentActivity());
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", settings.isLockScreen, getActivityContext());
                PreferenceHelper.saveStringSPR("KEY_NOTIFICATION", settings.isDailyNotification + "", getActivityContext());
                PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", settings.isOngoingNotification, getActivityContext());
                PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, getActivityContext());

                // Each of the two checks shows its own toast, so with notifications disabled the
                // same message appears twice and neither notification is changed.
                if (permissionChecker.areNotificationsEnabled()) {
                    if (settings.isDailyNotification) {
                        NotificationHelper.enableDailyNotification(getActivityContext());
                    } else {
                        NotificationHelper.disableDailyNotification(getActivityContext());
                    }
                } else {
                    Toast.makeText(getActivityContext(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                }
                if (permissionChecker.areNotificationsEnabled()) {
                    if (settings.isOngoingNotification) {
                        NotificationHelper.enableOngoingNotification(getActivityContext());
                    } else {
                        NotificationHelper.disableOngoingNotification(getActivityContext());
                    }
                } else {
                    Toast.makeText(getActivityContext(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                }
                // Cached forecast, alert and radar data are dropped only after the new settings
                // are saved.
                WeatherConstants.ForecastCache.clear();
                WeatherConstants.AlertCache.clear();
                WeatherConstants.RadarCache.clearAll();
                finish();
            }
        });
    }

    @SuppressLint("CheckResult")
    public void detectCountryCode() {
        // The lookup runs on the IO scheduler and the subscriber ignores the emitted value, so the
        // only lasting effect is the KEY_COUNTRY_CODE_BY_IP preference. An empty reply is not
        // stored. A null reply makes toLowerCase throw, and the catch then emits an empty string,
        // as it does for a failed download.
        Observable.create((ObservableOnSubscribe<Object>) emitter -> {
            try {
                String countryCodeByIP = new HttpClient().download("http://gsp1.apple.com/pep/gcc");

                if (countryCodeByIP != null && !countryCodeByIP.isEmpty()) {
                    SharedPreference.setString(getActivityContext(), "KEY_COUNTRY_CODE_BY_IP", countryCodeByIP);
                    DebugLog.loge("CountryCodeByIP: " + countryCodeByIP);
                }
                emitter.onNext(countryCodeByIP.toLowerCase());
            } catch (Exception ignored) {
                emitter.onNext("");
            }
            emitter.onComplete();
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object -> {});
    }

    public void detectTimeFormat() {
        try {
            // A space in the formatted time means an AM/PM marker, i.e. the 12h format
            String defaultTimeFormat = DateFormat.getTimeFormat(getApplicationContext()).format(System.currentTimeMillis()).trim();
            // For example, a rendered time of "3:45 PM" contains a space and selects 12h, while
            // "15:45" leaves the default unchanged.
            if (defaultTimeFormat.contains(" ")) {
                settings.isTimeFormat12 = true;
                timeFormatToggle.setChecked(true);
            }
            DebugLog.loge("defaultTimeFormat: " + defaultTimeFormat);
        }catch (Exception e){
            DebugLog.loge(e);
        }
    }

    private void showWindSpeedDialog() {
        final List<String> listStr = WindSpeed.getList(getActivityContext());
        String windSpeedRes = SharedPreference.getString(getActivityContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());

        // The preselected index is the position of the stored name in WindSpeed.values(); with no
        // match it stays 0.
        int selectedDefaultIdx = 0;
        for (int i = 0; i < WindSpeed.values().length; i++) {
            if (windSpeedRes.equals(WindSpeed.values()[i].toString())) {
                selectedDefaultIdx = i;
            }
        }

        new MaterialDialog.Builder(getActivityContext())
                .title(R.string.lbl_choose_wind_speed_unit)
                .items(listStr)
                .itemsCallbackSingleChoice(selectedDefaultIdx, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        // Positions are mapped by hand to Mph, Kmh, Ms, Knot and Fts, so this
                        // order has to match both getList and the values() order used for the
                        // preselection. The unit is saved at once, and returning true accepts the
                        // choice.
                        if (which == 0) {
                            SharedPreference.setString(getActivityContext(), "WIND_SPEED_UNIT", WindSpeed.Mph.toString());
                            windSpeedText.setText(WeatherUtils.getWindSpeedLabel(getActivityContext(), WindSpeed.Mph));
                        } else if (which == 1) {
                            SharedPreference.setString(getActivityContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
                            windSpeedText.setText(WeatherUtils.getWindSpeedLabel(getActivityContext(), WindSpeed.Kmh));
                        } else if (which == 2) {
                            SharedPreference.setString(getActivityContext(), "WIND_SPEED_UNIT", WindSpeed.Ms.toString());
                            windSpeedText.setText(WeatherUtils.getWindSpeedLabel(getActivityContext(), WindSpeed.Ms));
                        } else if (which == 3) {
                            SharedPreference.setString(getActivityContext(), "WIND_SPEED_UNIT", WindSpeed.Knot.toString());
                            windSpeedText.setText(WeatherUtils.getWindSpeedLabel(getActivityContext(), WindSpeed.Knot));
                        } else if (which == 4) {
                            SharedPreference.setString(getActivityContext(), "WIND_SPEED_UNIT", WindSpeed.Fts.toString());
                            windSpeedText.setText(WeatherUtils.getWindSpeedLabel(getActivityContext(), WindSpeed.Fts));
                        }
                        return true;
                    }
                })
                .negativeText(R.string.button_cancel)
                .build()
                .show();
    }

    public void detectDateFormat() {
        try {
            java.text.DateFormat dateFormat = null;

            // The system date setting is used when present; when it is empty the locale's medium
            // date format is used instead.
            String dateFormatString = android.provider.Settings.System.getString(getContentResolver(), android.provider.Settings.System.DATE_FORMAT);
            boolean formatBlank = TextUtils.isEmpty(dateFormatString);

            if (formatBlank) {
                // this an actual date formatter, that tries to honor the user's locale
                dateFormat = DateFormat.getMediumDateFormat(getApplicationContext());
            } else {
                dateFormat = new SimpleDateFormat(dateFormatString);
            }

            // The date order is only logged and does not affect the stored pattern.
            char[] dateOrderChars = DateFormat.getDateFormatOrder(getApplicationContext());
            DebugLog.loge("chars:" + "\n" + dateOrderChars.toString());
            for (int i = 0; i < dateOrderChars.length; i++) {
                DebugLog.loge("chars:" + "\n" + dateOrderChars[i]);
            }

            long now = System.currentTimeMillis();

            // Only today's date is compared, so two patterns that differ only in day and month
            // order give the same text on a day where both are equal, and then the earlier one in
            // the list is stored. With no match, DATE_FORMAT is left unchanged.
            String currentTime = dateFormat.format(now).trim();
            DebugLog.loge("currentTime: " + currentTime);
            // Store the first known pattern that renders today's date like the system format
            for (int i = 0; i < CountryList.dateFormats.length; i++) {
                if (UtilsLib.getDateTime(System.currentTimeMillis(), CountryList.dateFormats[i]).trim().equals(currentTime)) {
                    SharedPreference.setString(this, "DATE_FORMAT", CountryList.dateFormats[i]);
                    DebugLog.loge("Date pattern: " + CountryList.dateFormats[i]);
                    break;
                }
            }
        }catch (Exception e){
            // Any failure, such as a system pattern that SimpleDateFormat rejects, is only logged
            // and leaves DATE_FORMAT as it was.
            DebugLog.loge(e);
        }
    }

    /**
     * Returns true once the setup has been saved earlier, after starting MainActivity and
     * finishing this screen; a widget location in the launch extras is passed on. Before that, a
     * first creation of the screen sends the user to the overlay settings.
     */
    public boolean redirectIfRemembered(boolean firstCreation) {
        boolean rememberMe = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_REMEMBER", this));
        if (rememberMe) {
            Intent intent = new Intent(SettingActivity.this, MainActivity.class);
            // These flags, NO_ANIMATION and the zero transition below make the switch to
            // MainActivity happen without a visible animation, and finish removes this screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("KEY_LOCATION_WIDGET")) {
                intent.putExtra("KEY_LOCATION_WIDGET", getIntent().getExtras().getString("KEY_LOCATION_WIDGET"));
                intent.putExtra("KEY_HAS_WIDGET", true);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            overridePendingTransition(0, 0);

            finish();
        } else if (firstCreation) {
            // Only on the first setup is the user sent to the overlay settings, not again when the
            // screen is created anew (a rotation).
            WeatherUtils.openOverlaySettings(getActivityContext());
        }
        return rememberMe;
    }

    @Override
    public void onSuccess(RequestType type, String response, String extra) {
        super.onSuccess(type, response, extra);
        // Only IP-based location replies that mention country_code are parsed; Gson maps them into
        // LocationNetwork, and any parse failure lands in the catch and is only logged.
        if (type.equals(RequestType.CURRENT_LOCATION_IP) && response.contains("country_code")) {
            try {
                Gson gson = new Gson();
                JsonElement jsonElement = gson.fromJson(response, JsonElement.class);
                java.lang.reflect.Type jsonType = new TypeToken<LocationNetwork>() {
                }.getType();
                LocationNetwork locationNetwork = gson.fromJson(jsonElement, jsonType);
                String countryCode = locationNetwork.country_code;

                // A match in FAHRENHEIT_COUNTRY_CODES turns on the Fahrenheit toggle, and the
                // listener then updates settings again.
                for (int i = 0; i < CountryCodes.FAHRENHEIT_COUNTRY_CODES.length; i++) {
                    if (CountryCodes.FAHRENHEIT_COUNTRY_CODES[i].equals(countryCode)) {
                        SettingActivity.this.settings.isTemperatureF = true;
                        temperatureToggle.setChecked(true);
                        break;
                    }
                }

                // An imperial country writes Mph and inches straight to preferences rather than to
                // settings, so they are stored even if Done is never tapped.
                for (int i = 0; i < CountryCodes.IMPERIAL_COUNTRY_CODES.length; i++) {
                    if (CountryCodes.IMPERIAL_COUNTRY_CODES[i].equals(countryCode)) {
                        SharedPreference.setString(getActivityContext(), "WIND_SPEED_UNIT", WindSpeed.Mph.toString());
                        SharedPreference.setString(getActivityContext(), "PRECIPITATION_UNIT", Precipitation.in.toString());
                        windSpeedText.setText(WeatherUtils.getWindSpeedLabel(getActivityContext(), WindSpeed.Mph));
                        break;
                    }
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Location detection restarts on every resume; this activity is the listener, so the reply
        // arrives in onSuccess.
        new LocationFetcher(this).detectLocation(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When the result for request code 1102 arrives and overlay permission is still missing,
        // the lock-screen toggle is unchecked, and its listener then sets isLockScreen back to
        // false.
        if (requestCode == 1102) {
            if (!RuntimePermissions.checkOverlayPermission(this)) {
                lockScreenToggle.setChecked(false);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected synchronized void finishActivity() {
        // The base version finishes only once per stop cycle, but the finish call below runs on
        // every call.
        super.finishActivity();
        finish();
    }
}
