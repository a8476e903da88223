package com.zalvovan.uiview;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A UI kit's stored values, in SharedPreferences: the kit version last seen and, per URL, the
 * "yyyyMMdd" date on which the page was asked not to show again that day ("" when none).
 */
public class KitStore {
    private final String name;

    public KitStore(String name) {
        this.name = name;
    }

    public SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("zalvovan_uiview_" + name, Context.MODE_PRIVATE);
    }

    public String loadTransactions(Context context, String url) {
        return prefs(context).getString("notShowToday:" + url, "");
    }

    public void saveTransactions(Context context, String url, String date) {
        prefs(context).edit().putString("notShowToday:" + url, date).apply();
    }

    public String getVersion(Context context) {
        return prefs(context).getString("version", "");
    }

    public void setVersion(Context context, String version) {
        prefs(context).edit().putString("version", version).apply();
    }
}
