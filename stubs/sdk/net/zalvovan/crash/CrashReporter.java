/*
 * Working replacement for the publisher's crash reporter: logs a handled exception.
 */
package net.zalvovan.crash;

import android.util.Log;

public class CrashReporter {
    public static void logHandledException(Throwable e) {
        Log.e("CrashReporter", "handled exception", e);
    }
}
