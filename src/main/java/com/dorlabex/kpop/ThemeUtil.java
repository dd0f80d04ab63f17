/*
 * Resolves theme attributes to resource ids or colour values. getThemeForAttr builds a standalone
 * theme from a style, whose colours the getters then read. A missing attribute gives 0 or a
 * fallback colour.
 */
package com.dorlabex.kpop;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours from the app's themes.
 */
final class ThemeUtil {

    /** Returns the resource an attribute of the context's theme points at, or 0. */
    static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to their final value before its resource
        // id is read.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    static Resources.Theme getThemeForAttr(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        // The force flag lets the style's values replace any the new theme already holds.
        theme.applyStyle(themeResId, true);
        return theme;
    }

    static int getPrimaryColor(Resources.Theme theme) {
        // The fallback value is returned when the theme does not set colorPrimary.
        return getColor(theme, R.attr.colorPrimary, -536870913);
    }

    static int getSecondaryColor(Resources.Theme theme, int defaultColor) {
        return getColor(theme, R.attr.colorSecondary, defaultColor);
    }

    static int getColorAttr(Context context, int attr) {
        return getColor(context.getTheme(), attr, -536870913);
    }

    private static int getColor(Resources.Theme theme, int attr, int defaultColor) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, defaultColor);
        // The TypedArray goes back to the system's pool here, so the colour has to be read before
        // this call.
        a.recycle();
        return color;
    }
}
