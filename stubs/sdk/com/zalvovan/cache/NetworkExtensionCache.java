/*
 * Working replacement for the publisher SDK's network extension cache: the extension pairs of the
 * stand-in data's "networkExtensions", empty by default.
 */
package com.zalvovan.cache;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONObject;

import standin.StandInData;

public class NetworkExtensionCache {
    private static final NetworkExtensionCache instance = new NetworkExtensionCache();

    public static NetworkExtensionCache getInstance() {
        return instance;
    }

    private static JSONObject pairs() {
        JSONObject pairs = StandInData.read().optJSONObject("networkExtensions");
        return pairs == null ? new JSONObject() : pairs;
    }

    public Set<String> keySet() {
        Set<String> keys = new LinkedHashSet<String>();
        for (Iterator<String> it = pairs().keys(); it.hasNext(); ) keys.add(it.next());
        return keys;
    }

    public String get(String key) {
        return pairs().optString(key, null);
    }
}
