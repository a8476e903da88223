/*
 * Stand-in for the publisher SDK's configuration: the game code, market, zone and SDK version come
 * from the stand-in data's "config", with plain defaults; the UI kits' dialogs use a framework
 * translucent theme without title.
 */
package com.zalvovan;

import org.json.JSONObject;

import standin.StandInData;

public class Configuration {
    public static int UIVIEW_DEFAULT_THEME = android.R.style.Theme_Translucent_NoTitleBar;

    static String get(String name, String fallback) {
        JSONObject config = StandInData.read().optJSONObject("config");
        return config == null ? fallback : config.optString(name, fallback);
    }

    public static String getGameCode() {
        return get("gameCode", "sknightsgb");
    }

    public static String getMarket() {
        return get("market", "google");
    }

    public static String getSDKVersion() {
        return get("sdkVersion", "4.0.0");
    }

    public static String getZone() {
        return get("zone", "real");
    }
}
