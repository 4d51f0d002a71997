/*
 * Supplies RadarActivity with the address, the unit settings and the radar page content through
 * the RadarView callbacks. start refreshes the settings and then looks up the address by name;
 * finding one records its coordinates and builds the first radar page. loadRadarPage can be called
 * again at any time and rebuilds the page from the stored coordinates and the radar type saved in
 * preferences.
 */
package com.valbevia.weather.forecast.radar;

import android.content.Context;

import com.valbevia.weather.forecast.base.Presenter;
import com.valbevia.weather.forecast.database.ApplicationModules;
import com.valbevia.weather.forecast.database.PreferenceHelper;
import com.valbevia.weather.forecast.formatting.WeatherUtils;
import com.valbevia.weather.forecast.helpers.radar.RadarProvider;
import com.valbevia.weather.forecast.models.AppSettings;
import com.valbevia.weather.forecast.models.Location.Address;
import com.valbevia.weather.forecast.models.WindSpeed;
import com.utility.DebugLog;
import com.utility.SharedPreference;

public class RadarPresenter extends Presenter<RadarView> {

    private Context context;
    private AppSettings settings;
    private String addressName = "";
    /**
     * These stay 0.0 until loadAddress finds an address, so any page built earlier uses
     * coordinates 0,0.
     */
    private double latitude = 0.0;
    private double longitude = 0.0;
    private int counter = 0;
    private String temperatureUnit = "";
    private String windSpeedUnit = "";

    public RadarPresenter(Context context, String addressName) {
        this.context = context;
        this.addressName = addressName;
    }

    @Override
    public void detachView() {
        super.detachView();
    }

    public void start() {
        updateSettings();
        loadAddress();
    }

    public void loadAddress() {
        try {
            Address address = ApplicationModules.getAddressByName(context, addressName);
            // The view receives the address before the null check. Any exception in this block,
            // from the lookup or from the view, is logged and skips loading the page.
            getView().showAddress(address);
            if (address == null) return;
            latitude = address.getGeometry().getLocation().getLat();
            longitude = address.getGeometry().getLocation().getLng();

            loadRadarPage();
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }

    public void loadRadarPage() {
        // Settings are refreshed on each build, so a unit change made elsewhere is picked up on
        // reload.
        updateSettings();
        String radarType = PreferenceHelper.getRadarType(context);
        String pageUrl = RadarProvider.buildRadarUrl(context, radarType, this.latitude, this.longitude);
        // getView() is null after detachView, so a late call builds the URL but shows nothing.
        if (getView() != null) {
            getView().showRadarPage(pageUrl);
        }
    }

    private void updateSettings() {
        if (WeatherUtils.isFahrenheit(context)) {
            temperatureUnit = "F";
        } else {
            temperatureUnit = "C";
        }
        // Falls back to the Kmh name when no wind speed unit is stored.
        windSpeedUnit = SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
        settings = new AppSettings(temperatureUnit, windSpeedUnit);
        if (getView() != null) {
            getView().showSettings(settings);
        }
    }
}
