/*
 * Stand-in for the billing service's product server (a billing service, not rebuilt): answers
 * status 0 and a JSON array of {"PRODUCT_CODE": ...} for the stand-in data's products of the
 * requested kind, and status 400 for a request it cannot read.
 */
package net.zalvovan.m.billing.raven.network;

import net.zalvovan.m.billing.raven.network.callback.OnSkuListCallback;
import net.zalvovan.m.billing.raven.sku.SkuManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Network {
    public void sendSkuList(String url, String json, OnSkuListCallback callback) {
        JSONArray codes = new JSONArray();
        try {
            for (JSONObject p : SkuManagerFactory.products(json)) codes.put(new JSONObject().put("PRODUCT_CODE", p.getString("productCode")));
        } catch (JSONException e) {
            callback.onSkuList(400, null);
            return;
        }
        callback.onSkuList(0, codes.toString());
    }
}
