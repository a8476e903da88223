/*
 * Stand-in for the billing service's product managers (a billing service, not rebuilt). It keeps
 * the storedKeys in progress: getInstance registers the key, release frees it. A manager answers
 * the stand-in data's "products" of the requested kind (all kinds when none is asked).
 */
package net.zalvovan.m.billing.raven.sku;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.zalvovan.m.billing.raven.listener.OnSkuListener;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPSku;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.StandInData;

public class SkuManagerFactory {
    private static final Set<String> storedKeys = new HashSet<String>();

    public static class SkuManager {
        public void querySkuList(String json, OnSkuListener listener) {
            List<IAPSku> list = new ArrayList<IAPSku>();
            try {
                for (JSONObject p : products(json)) {
                    list.add(new IAPSku(p.getString("productCode"), p.getString("itemId"), p.getString("currency"),
                            p.getString("amount"), p.getString("dispAmount")));
                }
            } catch (JSONException e) {
                listener.onSkuList(new IAPResult(IAPResult.IAPResponse.EXCEPTION_OCCURE.getResponse(), e.getMessage()), list);
                return;
            }
            listener.onSkuList(new IAPResult(IAPResult.IAPResponse.RESPONSE_OK), list);
        }
    }

    // The data's products of the kind the request asks for; throws for a request it cannot read.
    public static List<JSONObject> products(String requestJson) throws JSONException {
        String kind = new JSONObject(requestJson).optString("kindType");
        JSONArray all = StandInData.read().optJSONArray("products");
        List<JSONObject> products = new ArrayList<JSONObject>();
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject p = all.getJSONObject(i);
            if (kind.isEmpty() || kind.equals(p.optString("kindType"))) products.add(p);
        }
        return products;
    }

    public static synchronized boolean containKey(String storedKey) {
        return storedKeys.contains(storedKey);
    }

    public static synchronized SkuManager getInstance(Context context, String storedKey) {
        storedKeys.add(storedKey);
        return new SkuManager();
    }

    public static synchronized void release(String storedKey) {
        storedKeys.remove(storedKey);
    }
}
