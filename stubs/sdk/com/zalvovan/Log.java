/*
 * Working replacement for the publisher SDK's log class: writes to logcat.
 */
package com.zalvovan;

public class Log {
    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void v(String tag, String msg) {
        android.util.Log.v(tag, msg);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    // Logs that a public API of the SDK was called, with its parameters.
    public static void APICalled(String apiSignature, String parameters) {
        android.util.Log.i("ZalvovanSDK", "API called: " + apiSignature + " " + parameters);
    }
}
