/*
 * Working replacement for the billing SDK's purchase request: its fields, and the added params,
 * shown as JSON by toString.
 */
package net.zalvovan.m.billing.raven.refer;

public class TransactionData extends RequestFields {
    public TransactionData(String storeType, String gameCode, String playerId) {
        super(storeType, gameCode, playerId);
    }

    public void setItemId(String itemId) {
        put("itemId", itemId);
    }

    public void setModeFlag(String modeFlag) {
        put("modeFlag", modeFlag);
    }

    public void addParam(String key, String value) {
        put(key, value);
    }

    @Override
    public String toString() {
        return fields.toString();
    }
}
