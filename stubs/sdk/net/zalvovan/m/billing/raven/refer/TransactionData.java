/*
 * Working replacement for the billing SDK's purchase request: its fields, and the added params,
 * shown as JSON by toString.
 */
package net.zalvovan.m.billing.raven.refer;

import org.json.JSONException;
import org.json.JSONObject;

public class TransactionData {
    private final JSONObject fields = new JSONObject();

    public TransactionData(String storeType, String gameCode, String playerId) {
        put("storeType", storeType);
        put("gameCode", gameCode);
        put("playerId", playerId);
    }

    private void put(String name, String value) {
        try {
            fields.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void setItemId(String itemId) {
        put("itemId", itemId);
    }

    public void setModeFlag(String modeFlag) {
        put("modeFlag", modeFlag);
    }

    public void setWorldId(String worldId) {
        put("worldId", worldId);
    }

    public void addParam(String key, String value) {
        put(key, value);
    }

    @Override
    public String toString() {
        return fields.toString();
    }
}
