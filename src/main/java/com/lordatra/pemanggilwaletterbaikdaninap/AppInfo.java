/*
 * Two static lookups about the app: the theme's primary colour through ThemeUtils, and the
 * launcher label from the package manager.
 */
package com.lordatra.pemanggilwaletterbaikdaninap;

import android.content.Context;

/**
 * Facts about the app itself.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /**
     * @return the app's primary colour, from the context's theme, or -1 when the theme has none
     */
    public static int getDefaultColor(Context context) {
        return ThemeUtils.resolveColor(context, R.attr.colorPrimary);
    }

    /**
     * @param color the caller's default colour; the name is plain text, so it does not use it
     * @return the app's label, as the launcher shows it
     */
    public static String getAppName(Context context, int color) {
        // loadLabel falls back to the package name when the application sets no label.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
