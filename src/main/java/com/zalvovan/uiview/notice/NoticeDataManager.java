/*
 * Static front for the notice kit's stored values in the KitStore named "notice": not-today dates
 * per URL, the kit version, and a per-player skip count kept in the same preferences file.
 */
package com.zalvovan.uiview.notice;

import android.content.Context;

import com.zalvovan.uiview.KitStore;

public class NoticeDataManager {
    private static final KitStore store = new KitStore("notice");

    public static String loadTransactions(Context context, String url) {
        return store.loadTransactions(context, url);
    }

    public static void saveTransactions(Context context, String url, String date) {
        store.saveTransactions(context, url, date);
    }

    // The number of times the intro notice was asked for, per player.
    public static long getSkipCount(Context context, String playerId) {
        // A player never stored reads as 0. The key joins the id as given, so a null id becomes
        // skipCount:null.
        return store.prefs(context).getLong("skipCount:" + playerId, 0);
    }

    public static void setSkipCount(Context context, String playerId, long skipCount) {
        store.prefs(context).edit().putLong("skipCount:" + playerId, skipCount).apply();
    }

    public static String getVersion(Context context) {
        return store.getVersion(context);
    }

    public static void setVersion(Context context, String version) {
        store.setVersion(context, version);
    }
}
