package com.dorlabex.kpop;

import android.content.Context;

/**
 * The app's label and colour for places that have none of their own.
 */
final class AppUtils {

    /**
     * The application's label as the package manager resolves it; themeColor has no effect on it.
     */
    static String getDefaultLabel(Context context, int themeColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * Read from the given context's theme.
     */
    static int getDefaultColor(Context context) {
        return ThemeUtil.getColorAttr(context, R.attr.colorPrimary);
    }
}
