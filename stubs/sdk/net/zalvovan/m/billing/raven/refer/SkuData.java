/*
 * Working replacement for the billing SDK's product list request: its fields as JSON.
 */
package net.zalvovan.m.billing.raven.refer;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuData {
    private final JSONObject fields = new JSONObject();

    public SkuData(String storeType, String gameCode, String playerId) {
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

    public void setKindType(String kindType) {
        put("kindType", kindType);
    }

    public void setWorldId(String worldId) {
        put("worldId", worldId);
    }

    public String toJSONString() {
        return fields.toString();
    }
}
