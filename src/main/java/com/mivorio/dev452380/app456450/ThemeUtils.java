/*
 * Reads one attribute at a time out of a context's theme: each lookup asks for a one-entry
 * TypedArray, reads entry 0 and recycles the array before returning. getThemeAttributes wraps a
 * context in a ContextThemeWrapper, and the text-colour getters can then read from that overlay
 * instead of the base theme.
 */
package com.mivorio.dev452380.app456450;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/** Reads the toolbar theme and colour attributes of the current theme. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource a theme attribute points at (e.g. R.attr.toolbar_theme), or 0 if it is absent. */
    public static int getResourceAttribute(Context context, int attr) {
        // The array holds exactly one entry, so index 0 is the requested attribute; the read must
        // come before recycle, after which the array may no longer be used.
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int resId = values.getResourceId(0, 0);
        values.recycle();
        return resId;
    }

    /** The context with the given theme overlay applied on top of its own theme. */
    public static Context getThemeAttributes(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The primary text colour of a (themed) context. */
    public static int getTextColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, 0);
    }

    /** The secondary text colour of a (themed) context, or fallback if it has none. */
    public static int getSecondaryTextColor(Context themed, int fallback) {
        return getColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    /** The colour a theme attribute holds (e.g. R.attr.colorPrimary), or 0 if it is absent. */
    public static int getColorAttribute(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    /**
     * Shared by the three colour getters; fallback is what getColor returns when the theme holds
     * no value for attr.
     */
    private static int getColor(Context context, int attr, int fallback) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int color = values.getColor(0, fallback);
        values.recycle();
        return color;
    }
}
