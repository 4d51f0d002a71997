package com.valbevia.weather.forecast;

/**
 * Developer switch; off in this build.
 */
public class DevUtils {

    public static boolean enabled = false;
}
