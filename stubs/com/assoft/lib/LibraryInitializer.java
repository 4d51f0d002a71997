package com.assoft.lib;

import android.app.Activity;

/**
 * Stand-in for the com.assoft.lib helper library's initializer (outside code, not served by a
 * registry): binds the library to the app; until then the library shows no prompts.
 */
public final class LibraryInitializer {

    public static void init(Activity activity) {
        LibSettings.appContext = activity.getApplicationContext();
    }
}
