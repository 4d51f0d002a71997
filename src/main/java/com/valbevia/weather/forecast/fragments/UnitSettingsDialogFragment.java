/*
 * Edits the display preferences in a dialog: temperature scale, 12-hour time, date format, and
 * wind-speed, pressure and precipitation units. onCreateView binds the views, and loadSettings
 * copies the stored values into fields and labels; the toggles and the single-choice pickers
 * opened from onClick change only those fields and labels. Nothing is written until Done calls
 * saveSettings, which stores every value, notifies the matching caches so registered fragments
 * refresh, reposts the notification when the temperature or time format changed, and then triggers
 * the activity's back action. Closing the dialog any other way leaves the stored preferences as
 * they were.
 */
package com.valbevia.weather.forecast.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.valbevia.weather.forecast.R;
import com.valbevia.weather.forecast.database.PreferenceHelper;
import com.valbevia.weather.forecast.formatting.CountryList;
import com.valbevia.weather.forecast.formatting.NotificationHelper;
import com.valbevia.weather.forecast.formatting.WeatherUtils;
import com.valbevia.weather.forecast.models.Precipitation;
import com.valbevia.weather.forecast.models.Pressure;
import com.valbevia.weather.forecast.models.WindSpeed;
import com.valbevia.weather.forecast.weather.WeatherConstants;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class UnitSettingsDialogFragment extends android.support.v4.app.DialogFragment implements View.OnClickListener {
    /**
     * Taken from getActivity() in onCreate and used by loadSettings and the pickers.
     */
    private Context context;
    private View rootView;
    /**
     * Picker label lists, built on first use and reused after that.
     */
    private List<String> windSpeedList;
    private List<String> pressureUnitList;
    private List<String> precipitationUnitList;
    private ToggleButton temperatureToggle, timeFormatToggle;
    private TextView dateFormatText, pressureFormatText, precipitationFormatText, distanceFormatText, precipitationText;
    private View distanceRow, pressureRow, precipitationRow, dateFormatRow, doneButton;

    /**
     * Working copies of the settings; the toggles and pickers edit them, and only saveSettings
     * persists them.
     */
    boolean useFahrenheit = false, use12HourFormat = false;
    /**
     * An empty dateFormat or SYSTEM_DATE_FORMAT means the system format, and any other value is a
     * pattern from CountryList.dateFormats. The unit strings hold the toString() of a WindSpeed,
     * Pressure or Precipitation constant and are turned back into constants with valueOf.
     */
    String dateFormat = "", windSpeedUnit = "", pressureUnit = "", precipitationUnit = "";

    public static UnitSettingsDialogFragment newInstance() {
        Bundle bundle = new Bundle();
        UnitSettingsDialogFragment fragment = new UnitSettingsDialogFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle bundle) {
        context = getActivity();
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // bindViews must run before loadSettings, which sets toggles and labels on the views it
        // finds; the toggle listeners attached in bindViews then copy the loaded values back into
        // the same fields.
        rootView = inflater.inflate(R.layout.dialog_unit_settings, container, false);
        bindViews();
        loadSettings();
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        return rootView;
    }

    private void bindViews() {
        temperatureToggle = (ToggleButton) rootView.findViewById(R.id.tg_temperature);
        timeFormatToggle = (ToggleButton) rootView.findViewById(R.id.tg_time_format);
        dateFormatText = (TextView) rootView.findViewById(R.id.tv_date_format);
        pressureFormatText = (TextView) rootView.findViewById(R.id.tv_pressure_format);
        precipitationFormatText = (TextView) rootView.findViewById(R.id.tv_precipitation_format);
        precipitationText = (TextView) rootView.findViewById(R.id.tv_precipitation);
        distanceFormatText = (TextView) rootView.findViewById(R.id.tv_distance_format);
        distanceRow = rootView.findViewById(R.id.rl_distance_format);
        pressureRow = rootView.findViewById(R.id.rl_pressure_format);
        precipitationRow = rootView.findViewById(R.id.rl_precipitation_format);
        dateFormatRow = rootView.findViewById(R.id.rl_date_format);
        doneButton = rootView.findViewById(R.id.btn_done);
        dateFormatRow.setOnClickListener(this);
        distanceRow.setOnClickListener(this);
        pressureRow.setOnClickListener(this);
        precipitationRow.setOnClickListener(this);
        doneButton.setOnClickListener(this);
        // Toggles write straight into the working fields; no preference changes until Done.
        temperatureToggle.setOnCheckedChangeListener((buttonView, isChecked) -> useFahrenheit = isChecked);
        timeFormatToggle.setOnCheckedChangeListener((buttonView, isChecked) -> use12HourFormat = isChecked);
        // Reuses the details label with every colon removed, so a label such as Precipitation:
        // becomes Precipitation.
        precipitationText.setText(
                context.getString(R.string.details_weather_precipitation).replaceAll(":",
                        ""));
    }

    private void loadSettings() {
        // These two settings are stored as the strings true or false through PreferenceHelper; any
        // other value, including a missing one, parses as false.
        use12HourFormat = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
        useFahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_TEMPERATURE", context));
        // With nothing stored the date format is empty, which the label below treats like
        // SYSTEM_DATE_FORMAT.
        dateFormat = SharedPreference.getString(context, "DATE_FORMAT", "");
        // Units fall back to Kmh, mbar and mm when nothing is stored.
        windSpeedUnit = SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
        pressureUnit = SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString());
        precipitationUnit = SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString());
        timeFormatToggle.setChecked(use12HourFormat);
        temperatureToggle.setChecked(useFahrenheit);
        // A custom pattern is previewed by formatting the current time with it; an empty or system
        // value shows the system label.
        dateFormatText.setText((!dateFormat.isEmpty() && !dateFormat.equalsIgnoreCase("SYSTEM_DATE_FORMAT")) ?
                UtilsLib.getDateTime(System.currentTimeMillis(), dateFormat) : context.getString(R.string.lbl_system));
        // Stored unit strings must match a constant name, or valueOf throws
        // IllegalArgumentException.
        distanceFormatText.setText(WeatherUtils.getWindSpeedLabel(context, WindSpeed.valueOf(windSpeedUnit)));
        pressureFormatText.setText(WeatherUtils.getPressureLabel(context, Pressure.valueOf(pressureUnit)));
        precipitationFormatText
                .setText(WeatherUtils.getPrecipitationLabel(context, Precipitation.valueOf(precipitationUnit)));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts from the window's current attributes, then makes the dialog full width, as tall
        // as its content and centred; this is applied again on every resume.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(getDialog().getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        getDialog().getWindow().setAttributes(params);
        // Settings are loaded once, in onCreateView, so changes not yet saved survive a pause.
    }

    private void saveSettings() {
        // Computed before anything is saved, by comparing the working flags with the stored ones
        // read through WeatherUtils; after the saves below both sides would always match.
        boolean notificationUnitsChanged = !String.valueOf(useFahrenheit).equals(String.valueOf(WeatherUtils.isFahrenheit(context))) ||
                !String.valueOf(use12HourFormat).equals(String.valueOf(WeatherUtils.is12HourFormat(context)));
        // Each setting is saved before its cache is notified, so listeners such as the base
        // fragment's isFahrenheit() read the new value.
        PreferenceHelper.saveStringSPR("KEY_TEMPERATURE", String.valueOf(useFahrenheit), getActivity());
        WeatherUtils.updateWidgets(getContext());
        WeatherConstants.AlertCache.notifyListeners();

        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", String.valueOf(use12HourFormat), getActivity());
        WeatherUtils.updateWidgets(getContext());
        // The time format is announced through RadarCache.notifyTimeFormatChanged, while the date
        // format below uses RadarCache.notifyListeners.
        WeatherConstants.RadarCache.notifyTimeFormatChanged();

        SharedPreference.setString(getActivity(), "DATE_FORMAT", dateFormat);
        WeatherConstants.RadarCache.notifyListeners();

        SharedPreference.setString(getActivity(), "WIND_SPEED_UNIT", windSpeedUnit);
        WeatherConstants.ForecastCache.notifyListeners();

        SharedPreference.setString(getActivity(), "PRESSURE_UNIT", pressureUnit);
        WeatherConstants.PressureCache.notifyListeners();

        SharedPreference.setString(getActivity(), "PRECIPITATION_UNIT", precipitationUnit);
        WeatherConstants.PrecipitationCache.notifyListeners();
        // Reposted after the new units are saved, so it shows them.
        if (notificationUnitsChanged && WeatherUtils.isNotificationEnabled(context)) {
            NotificationHelper.updateNotification(getActivity());
        }
        // Closes the screen through the activity's back handling.
        getActivity().onBackPressed();
    }

    /**
     * Uses the device's date-format setting; when it is null or empty, the locale's medium date
     * format is used instead.
     */
    private String formatCurrentDate() {
        String datePattern = android.provider.Settings.System.
                getString(getContext().getContentResolver(), android.provider.Settings.System.DATE_FORMAT);
        java.text.DateFormat date_format =
                TextUtils.isEmpty(datePattern) ? DateFormat.getMediumDateFormat(
                        getContext().getApplicationContext()) : new SimpleDateFormat(datePattern);
        // trim() drops any whitespace around the formatted date before it goes into the picker
        // label.
        return date_format.format(System.currentTimeMillis()).trim();
    }

    private void showDateFormatDialog() {
        List<String> formats = new ArrayList<>();
        // Index 0 is always the system entry, so CountryList.dateFormats[i] sits at index i + 1;
        // each entry shows today's date in that pattern followed by the pattern in brackets.
        formats.add(formatCurrentDate() + " (" + getContext().getString(R.string.lbl_system) + ")");
        for (int i = 0; i < CountryList.dateFormats.length; i++) {
            formats.add(UtilsLib.getDateTime(System.currentTimeMillis(), CountryList.dateFormats[i]) + " (" + CountryList.dateFormats[i] + ")");
        }
        // Stays 0, the system entry, when dateFormat is empty, SYSTEM_DATE_FORMAT or not in the
        // list; for example, a dateFormat equal to dateFormats[2] preselects item 3.
        int defaultSelected = 0;
        for (int i = 0; i < CountryList.dateFormats.length; i++) {
            if (dateFormat.equals(CountryList.dateFormats[i])) {
                defaultSelected = i + 1;
            }
        }
        new MaterialDialog.Builder(getActivity())
                .title(R.string.lbl_choose_date_format)
                .items(formats)
                .itemsCallbackSingleChoice(defaultSelected, (dialog, itemView, which, text) -> {
                    // which is the picked index, shifted back by one to reach the pattern array;
                    // returning true lets the selection stand.
                    if (which == 0) {
                        dateFormat = "SYSTEM_DATE_FORMAT";
                        dateFormatText.setText(getContext().getString(R.string.lbl_system));
                    } else {
                        dateFormat = CountryList.dateFormats[which - 1];
                        dateFormatText.setText(UtilsLib.getDateTime(System.currentTimeMillis(), dateFormat));
                    }
                    return true;
                })
                .negativeText(R.string.button_cancel)
                .build()
                .show();
    }

    private void showWindSpeedDialog() {
        // The preselected index is the saved unit's position in WindSpeed.values(), while the
        // callback maps positions 0 to 4 to Mph, Kmh, Ms, Knot and Fts, so the list labels, the
        // enum order and this mapping must line up.
        if (windSpeedList == null) windSpeedList = WindSpeed.getList(context);
        int defaultSelected = 0;
        for (int i = 0; i < WindSpeed.values().length; i++) {
            if (windSpeedUnit.equals(WindSpeed.values()[i].toString())) {
                defaultSelected = i;
            }
        }
        new MaterialDialog.Builder(getActivity())
                .title(R.string.lbl_choose_wind_speed_unit)
                .items(windSpeedList)
                .itemsCallbackSingleChoice(defaultSelected, (dialog, itemView, which, text) -> {
                    // An index outside 0 to 4 leaves the unit and its label unchanged.
                    if (which == 0) {
                        windSpeedUnit = WindSpeed.Mph.toString();
                        distanceFormatText.setText(WeatherUtils.getWindSpeedLabel(context, WindSpeed.Mph));
                    } else if (which == 1) {
                        windSpeedUnit = WindSpeed.Kmh.toString();
                        distanceFormatText.setText(WeatherUtils.getWindSpeedLabel(context, WindSpeed.Kmh));
                    } else if (which == 2) {
                        windSpeedUnit = WindSpeed.Ms.toString();
                        distanceFormatText.setText(WeatherUtils.getWindSpeedLabel(context, WindSpeed.Ms));
                    } else if (which == 3) {
                        windSpeedUnit = WindSpeed.Knot.toString();
                        distanceFormatText.setText(WeatherUtils.getWindSpeedLabel(context, WindSpeed.Knot));
                    } else if (which == 4) {
                        windSpeedUnit = WindSpeed.Fts.toString();
                        distanceFormatText.setText(WeatherUtils.getWindSpeedLabel(context, WindSpeed.Fts));
                    }
                    return true;
                })
                .negativeText(R.string.button_cancel)
                .build()
                .show();
    }

    private void showPressureDialog() {
        // The preselection uses Pressure.values() order, and the callback maps 0 to 3 to mmHg,
        // inHg, hPa and mbar, so the labels, enum order and mapping must agree.
        if (pressureUnitList == null) pressureUnitList = Pressure.getList(context);
        int defaultSelected = 0;
        for (int i = 0; i < Pressure.values().length; i++) {
            if (pressureUnit.equals(Pressure.values()[i].toString())) {
                defaultSelected = i;
            }
        }
        new MaterialDialog.Builder(getActivity())
                .title(R.string.lbl_choose_pressure_unit)
                .items(pressureUnitList)
                .itemsCallbackSingleChoice(defaultSelected, (dialog, itemView, which, text) -> {
                    // Any other index leaves the pressure unit unchanged.
                    if (which == 0) {
                        pressureUnit = Pressure.mmHg.toString();
                        pressureFormatText.setText(WeatherUtils.getPressureLabel(context, Pressure.mmHg));
                    } else if (which == 1) {
                        pressureUnit = Pressure.inHg.toString();
                        pressureFormatText.setText(WeatherUtils.getPressureLabel(context, Pressure.inHg));
                    } else if (which == 2) {
                        pressureUnit = Pressure.hPa.toString();
                        pressureFormatText.setText(WeatherUtils.getPressureLabel(context, Pressure.hPa));
                    } else if (which == 3) {
                        pressureUnit = Pressure.mbar.toString();
                        pressureFormatText.setText(WeatherUtils.getPressureLabel(context, Pressure.mbar));
                    }
                    return true;
                })
                .negativeText(R.string.button_cancel)
                .build()
                .show();
    }

    private void showPrecipitationDialog() {
        // The preselection uses Precipitation.values() order, and the callback maps 0 to mm and 1
        // to in; other indexes change nothing.
        if (precipitationUnitList == null) precipitationUnitList = Precipitation.getList(context);
        int defaultSelected = 0;
        for (int i = 0; i < Precipitation.values().length; i++) {
            if (precipitationUnit.equals(Precipitation.values()[i].toString())) {
                defaultSelected = i;
            }
        }
        new MaterialDialog.Builder(getActivity())
                .title(R.string.lbl_choose_precipitation_unit)
                .items(precipitationUnitList)
                .itemsCallbackSingleChoice(defaultSelected, (dialog, itemView, which, text) -> {
                    if (which == 0) {
                        precipitationUnit = Precipitation.mm.toString();
                        precipitationFormatText.setText(WeatherUtils.getPrecipitationLabel(context, Precipitation.mm));
                    } else if (which == 1) {
                        precipitationUnit = Precipitation.in.toString();
                        precipitationFormatText.setText(WeatherUtils.getPrecipitationLabel(context, Precipitation.in));
                    }
                    return true;
                })
                .negativeText(R.string.button_cancel)
                .build()
                .show();
    }

    @Override
    public void onClick(View view) {
        // The toggles have their own listeners, so only the four rows and Done reach here; an
        // unmatched id does nothing.
        switch (view.getId()) {
            case R.id.rl_distance_format:
                showWindSpeedDialog();
                break;
            case R.id.rl_pressure_format:
                showPressureDialog();
                break;
            case R.id.rl_precipitation_format:
                showPrecipitationDialog();
                break;
            case R.id.rl_date_format:
                showDateFormatDialog();
                break;
            case R.id.btn_done:
                saveSettings();
                break;
        }
    }
}
