/*
 * Working replacement for the billing SDK's product list request: its fields as JSON.
 */
package net.zalvovan.m.billing.raven.refer;

public class SkuData extends RequestFields {
    public SkuData(String storeType, String gameCode, String playerId) {
        super(storeType, gameCode, playerId);
    }

    public void setKindType(String kindType) {
        put("kindType", kindType);
    }

    public String toJSONString() {
        return fields.toString();
    }
}
