/*
 * Stand-in for the publisher SDK's activity manager: the activity that Session.createSession
 * registers and its application context. The SDK's in-app deep-link routing is not rebuilt, so
 * onNewIntent logs the link.
 */
package com.zalvovan.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ActivityManager {
    private static final ActivityManager instance = new ActivityManager();
    private Activity activity;

    public static ActivityManager getInstance() {
        return instance;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public Context getApplicationContext() {
        return activity == null ? null : activity.getApplicationContext();
    }

    public void onNewIntent(Intent intent) {
        Log.i("ActivityManager", "onNewIntent " + intent.getDataString());
    }
}
