/*
 * Working replacement for the billing SDK's deep-link segment base: the link's query as a map, and
 * pairs as a JSON object string.
 */
package net.zalvovan.m.billing.raven.pay.deeplink;

import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class BaseSegment {
    // Each query parameter's name and (first) value.
    public Map<String, String> getQueryParameters(Uri uri) {
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        for (String name : uri.getQueryParameterNames()) parameters.put(name, uri.getQueryParameter(name));
        return parameters;
    }

    protected String getJsonParameters(Map<String, String> parameters) {
        return new JSONObject(parameters).toString();
    }
}
