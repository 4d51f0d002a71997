package com.assoft.lib;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

/**
 * Stand-in for the com.assoft.lib helper library's LocaleHelper (outside code, not served by a
 * registry): the locale the resources are using.
 */
public final class LocaleHelper {

    public static Locale getLocale(Resources resources) {
        Configuration configuration = resources.getConfiguration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return configuration.getLocales().get(0);
        }
        return configuration.locale;
    }
}
