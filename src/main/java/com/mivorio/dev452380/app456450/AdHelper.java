/*
 * Gives the screens two ad hooks, one for a content ad area and one for a screen restart. Both
 * return at once and change nothing, so they can be called at any point.
 */
package com.mivorio.dev452380.app456450;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: no ad network is part of this program, so it shows no ad and the
 * screens' ad area (R.id.contentAdLayout) stays empty.
 */
public final class AdHelper {
    /**
     * Private, because the class has only static methods and is never instantiated.
     */
    private AdHelper() {
    }

    /** Where a content ad would be loaded into adLayout (which may be null). */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    /** Where the ad would be reset when a screen restarts. */
    public static void onActivityRestart() {
    }
}
