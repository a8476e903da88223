/*
 * Static front for the coupon kit's stored values; every call goes to one KitStore named "coupon",
 * so its not-today dates and version sit apart from the other kits'.
 */
package com.zalvovan.uiview.coupon;

import android.content.Context;

import com.zalvovan.uiview.KitStore;

public class CouponDataManager {
    private static final KitStore store = new KitStore("coupon");

    public static String loadTransactions(Context context, String url) {
        return store.loadTransactions(context, url);
    }

    public static void saveTransactions(Context context, String url, String date) {
        store.saveTransactions(context, url, date);
    }

    public static String getVersion(Context context) {
        return store.getVersion(context);
    }

    public static void setVersion(Context context, String version) {
        store.setVersion(context, version);
    }
}
