/*
 * Working replacement for the publisher SDK's utilities: the time zone id, resource ids by name
 * and dp to pixels.
 */
package com.zalvovan.util;

import android.content.Context;

import java.util.TimeZone;

public class Utils {
    public static String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    public static int getResourceId(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getLayoutId(Context context, String name) {
        return getResourceId(context, "layout", name);
    }

    public static int getViewId(Context context, String name) {
        return getResourceId(context, "id", name);
    }

    public static float dpToPixel(int dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
