/*
 * Part of the billing SDK's working replacement: the JSON fields shared by its requests (SkuData,
 * TransactionData), starting with the store type, game code and player id, and the optional
 * world id.
 */
package net.zalvovan.m.billing.raven.refer;

import org.json.JSONException;
import org.json.JSONObject;

class RequestFields {
    final JSONObject fields = new JSONObject();

    RequestFields(String storeType, String gameCode, String playerId) {
        put("storeType", storeType);
        put("gameCode", gameCode);
        put("playerId", playerId);
    }

    public void setWorldId(String worldId) {
        put("worldId", worldId);
    }

    void put(String name, String value) {
        try {
            fields.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
