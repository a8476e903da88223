/*
 * Stand-in for IronSource's integration check (an ad service, not rebuilt): logs.
 */
package com.ironsource.mediationsdk.integration;

import android.app.Activity;
import android.util.Log;

public class IntegrationHelper {
    public static void validateIntegration(Activity activity) {
        Log.d("IntegrationHelper", "validateIntegration: stand-in, no ad networks to check");
    }
}
