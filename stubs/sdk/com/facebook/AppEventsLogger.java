/*
 * Stand-in for Facebook's app-events logger (an analytics service, not rebuilt): writes each event
 * it would send, with its value and parameters, to logcat under the tag AppEventsLogger.
 */
package com.facebook;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.TreeMap;

public class AppEventsLogger {
    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    private static String parameters(Bundle parameters) {
        TreeMap<String, Object> sorted = new TreeMap<String, Object>();
        for (String key : parameters.keySet()) sorted.put(key, parameters.get(key));
        return sorted.toString();
    }

    public void logEvent(String eventName, Bundle parameters) {
        Log.i("AppEventsLogger", "logEvent " + eventName + " " + parameters(parameters));
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        Log.i("AppEventsLogger", "logEvent " + eventName + " " + valueToSum + " " + parameters(parameters));
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        Log.i("AppEventsLogger", "logPurchase " + purchaseAmount + " " + currency.getCurrencyCode() + " " + parameters(parameters));
    }
}
