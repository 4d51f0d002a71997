package com.valbevia.weather.forecast.models.weather;

import java.io.Serializable;

/**
 * A forecast in the Dark Sky shape, plus the address it was fetched for and when (ms).
 * offset is the time zone's offset in hours, as text.
 */
public class WeatherEntity implements Serializable {
    private String timezone;
    /**
     * The offset is text, so a caller must parse it before doing arithmetic with it.
     */
    private String offset;
    private Currently currently;
    private Hourly hourly;
    private Daily daily;
    /**
     * This is set after a fetch, in milliseconds, and stays zero until then.
     */
    private long updatedTime;
    private String addressFormatted;

    public String getTimezone() {
        return timezone;
    }

    public String getOffset() {
        return offset;
    }

    public Currently getCurrently() {
        return currently;
    }

    public Hourly getHourly() {
        return hourly;
    }

    public Daily getDaily() {
        return daily;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }

    /**
     * Nothing in this class reads the formatted address back.
     */
    public void setAddressFormatted(String addressFormatted) {
        this.addressFormatted = addressFormatted;
    }
}
