/*
 * Looks up the app's label in two steps: first the string resource id from the application info,
 * then its text. Callers can keep the id and turn it into text later.
 */
package com.mivorio.dev452380.app456450;

import android.content.Context;

/** The app's label, shown in "listening to" texts when no track gives one. */
public final class AppNameResolver {
    /**
     * Private, because the class has only static methods and is never instantiated.
     */
    private AppNameResolver() {
    }

    /** The string resource of the app's label (the manifest's android:label). */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The app's label from the resource getAppNameResId gave. */
    public static String getAppName(Context context, int appNameResId) {
        return context.getString(appNameResId);
    }
}
