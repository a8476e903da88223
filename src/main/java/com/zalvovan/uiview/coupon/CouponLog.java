/*
 * Writes the coupon kit's events, a new version or a coupon being shown, to the Android info log
 * under the tag CouponLog.
 */
package com.zalvovan.uiview.coupon;

import android.util.Log;

public class CouponLog {
    public static void sendNewVersion(String kitName, String version, String gameCode) {
        Log.i("CouponLog", "new version: kit=" + kitName + ", version=" + version + ", gameCode=" + gameCode);
    }

    public static void showCoupon() {
        Log.i("CouponLog", "coupon shown");
    }
}
