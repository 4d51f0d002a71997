package com.valbevia.weather.forecast;

/**
 * Build flags. This is the free build: not the pro version, ads shown.
 */
public class AppConfig {

    public static final boolean isProVersion = false;

    public static final boolean adsEnabled = true;

    public static final boolean testAds = false;

    /** System property that points every host the code names at the stand-in server (stubs/server). */
    public static final String SERVER_PROPERTY = "weather.server";

    /**
     * The url itself, or with its scheme and host replaced by the stand-in server when the
     * "weather.server" property is set (for example "http://127.0.0.1:8765").
     */
    public static String serverUrl(String url) {
        String server = System.getProperty(SERVER_PROPERTY, "");
        if (server.isEmpty()) {
            return url;
        }
        // Keeps the path and query: a url with path /v1/x?q=1 becomes the server followed by
        // /v1/x?q=1. A url with no path after the host becomes the server alone.
        int start = url.indexOf("://") + 3;
        int path = url.indexOf('/', start);
        return server + (path < 0 ? "" : url.substring(path));
    }
}
