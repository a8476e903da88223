/*
 * Working replacement for the billing SDK's log: logcat.
 */
package net.zalvovan.m.billing.raven.refer;

import android.util.Log;

public class IAP {
    public static void logIAP(String tag, String msg) {
        Log.i(tag, msg);
    }
}
