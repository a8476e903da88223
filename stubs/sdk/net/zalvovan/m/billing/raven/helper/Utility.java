/*
 * Working replacement for the billing SDK's helpers.
 */
package net.zalvovan.m.billing.raven.helper;

import android.app.Activity;

public class Utility {
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    // Colours the activity's window behind its content.
    public static void setActivityBackgroundColor(Activity activity, int color) {
        activity.getWindow().getDecorView().setBackgroundColor(color);
    }
}
