/*
 * Working replacement for the billing SDK's preferences: values in SharedPreferences; a null name
 * means the billing SDK's own file.
 */
package net.zalvovan.m.billing.raven.helper;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesManager {
    private static SharedPreferences prefs(Context context, String name) {
        return context.getSharedPreferences(name == null ? "zalvovan_billing" : name, Context.MODE_PRIVATE);
    }

    public static void update(Context context, String name, String key, String value) {
        prefs(context, name).edit().putString(key, value).commit();
    }

    public static String read(Context context, String name, String key) {
        return prefs(context, name).getString(key, null);
    }
}
