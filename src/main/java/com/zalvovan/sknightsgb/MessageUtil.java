package com.zalvovan.sknightsgb;

import android.content.pm.ApplicationInfo;
import android.util.Log;
import android.widget.Toast;

public class MessageUtil {
    /**
     * Logs the text and, only in a debuggable build, shows it as a short Toast on the UI thread.
     * Callers may be on any thread.
     */
    public static void debug_toast(final String text) {
        Log.d("MessageUtil", text);
        final MainActivity activity = MainActivity.sMainActivity;
        if (activity == null || (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
