package com.valbevia.weather.forecast.formatting;

/**
 * Countries whose local cities ship with the app (assets/Local_Cities), and the date patterns a
 * user can choose.
 */
public class CountryList {

    /**
     * Country names as the IP lookup gives them, compared ignoring case.
     */
    public static final String[] SEEDED_COUNTRIES = new String[]{
            "United States",
            "United Kingdom",
            "Canada",
            "Australia",
            "India",
            "Vietnam",
            "Japan",
            "Germany",
            "France",
            "Brazil"
    };

    /**
     * SimpleDateFormat patterns. Single letters are not padded: 7 March 2024 shows as 3/7/24 with
     * "M/d/yy" and as 03/07/2024 with "MM/dd/yyyy".
     */
    public static final String[] dateFormats = new String[]{
            "M/d/yy",
            "d/M/yy",
            "MM/dd/yyyy",
            "dd/MM/yyyy",
            "yyyy/MM/dd",
            "yyyy-MM-dd",
            "dd-MM-yyyy",
            "dd.MM.yyyy"
    };
}
