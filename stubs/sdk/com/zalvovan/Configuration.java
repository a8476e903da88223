/*
 * Stand-in for the publisher SDK's configuration: the game code, market and zone come from the
 * stand-in data's "config", with plain defaults.
 */
package com.zalvovan;

import org.json.JSONObject;

import standin.StandInData;

public class Configuration {
    private static String get(String name, String fallback) {
        JSONObject config = StandInData.read().optJSONObject("config");
        return config == null ? fallback : config.optString(name, fallback);
    }

    public static String getGameCode() {
        return get("gameCode", "sknightsgb");
    }

    public static String getMarket() {
        return get("market", "google");
    }

    public static String getZone() {
        return get("zone", "real");
    }
}
