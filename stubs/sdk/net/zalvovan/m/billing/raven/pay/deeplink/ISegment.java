/*
 * Working replacement for the billing SDK's deep-link segment interface, which its dispatcher
 * calls.
 */
package net.zalvovan.m.billing.raven.pay.deeplink;

import android.net.Uri;

import java.util.Map;

import net.zalvovan.m.billing.raven.pay.callback.OnSegmentCallback;

public interface ISegment {
    Map<String, String> getQueryParameters(Uri uri);
    Object convertQueryToObject(Map<String, String> parameters);
    void execute(Object objectParameter, Object objectData, Map<String, String> parameters, OnSegmentCallback callback);
}
