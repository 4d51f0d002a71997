/*
 * Stores the language choice under KEY_LANGUAGE and turns it into a Locale. applyLocale makes that
 * Locale the JVM default and puts it in a copied configuration, so only the returned context
 * carries it.
 */
package com.valbevia.weather.forecast.formatting;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import com.valbevia.weather.forecast.database.PreferenceHelper;

import java.util.Locale;

/**
 * The app's language: a code of key_language_support ("xx" or "xx-YY"), or "auto" for the
 * system language.
 */
public class LocaleHelper {

    private static final String KEY_LANGUAGE = "KEY_LANGUAGE";

    public static String getLanguage(Context context) {
        String language = PreferenceHelper.getStringKey(KEY_LANGUAGE, context);
        // A language that was never saved reads as "auto".
        return language.isEmpty() ? "auto" : language;
    }

    public static void setLanguage(Context context, String language) {
        PreferenceHelper.saveStringSPR(KEY_LANGUAGE, language, context);
    }

    /** Returns a context with the app language in its resources, to use from now on. */
    public static Context applyLocale(Context context) {
        String language = getLanguage(context);
        Locale locale;
        if (language.equalsIgnoreCase("auto")) {
            // The system resources give the device's language even after an app language has been
            // applied elsewhere.
            locale = currentLocale(Resources.getSystem());
        } else {
            String[] parts = language.split("-");
            // For example, "pt-BR" becomes Locale("pt", "BR") and "fr" becomes Locale("fr").
            locale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(language);
        }
        // Code that formats with Locale.getDefault() follows the app language too.
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        // The configuration is copied, so the original context's resources stay unchanged.
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }

    @SuppressWarnings("deprecation")
    public static Locale currentLocale(Resources resources) {
        Configuration configuration = resources.getConfiguration();
        // From API level N the configuration holds a list of locales, and the first entry is the
        // primary one.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? configuration.getLocales().get(0) : configuration.locale;
    }
}
