package com.valbevia.weather.forecast.formatting;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class FragmentNavigator {

    public static void clearBackStack(FragmentManager manager) {
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, and the pops are finished
        // when this returns.
        manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /** Puts the fragment into the container under the tag; with addToBackStack, Back brings the previous one back. */
    public static void showFragment(Fragment fragment, boolean addToBackStack, String tag, FragmentManager manager, int containerId) {
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(containerId, fragment, tag);
        if (addToBackStack) {
            // The tag also names the back stack entry.
            transaction.addToBackStack(tag);
        }
        // This does not throw after the activity has saved its state, but such a change can be
        // lost when the activity is restored.
        transaction.commitAllowingStateLoss();
    }
}
