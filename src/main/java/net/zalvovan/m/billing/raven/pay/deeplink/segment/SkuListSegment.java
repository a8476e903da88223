/*
 * Fetches a product list for a deep link and caches it in preferences under a caller-chosen
 * storedKey. convertQueryToObject requires storeType, gameCode, playerId and storedKey, and
 * defaults kindType to "C". execute refuses a storedKey that SkuManagerFactory already holds, then
 * asks the manager for that key to run the query. On a successful non-empty result, each product
 * code and display amount is written to preferences as a JSON array. Once the query has started,
 * the callback gets the manager's result with a map naming storedKey, whether or not anything was
 * stored.
 */
package net.zalvovan.m.billing.raven.pay.deeplink.segment;

import android.content.Context;
import android.net.Uri;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zalvovan.m.billing.raven.helper.PreferencesManager;
import net.zalvovan.m.billing.raven.helper.Utility;
import net.zalvovan.m.billing.raven.listener.OnSkuListener;
import net.zalvovan.m.billing.raven.pay.callback.OnSegmentCallback;
import net.zalvovan.m.billing.raven.pay.deeplink.BaseSegment;
import net.zalvovan.m.billing.raven.pay.deeplink.ISegment;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPSku;
import net.zalvovan.m.billing.raven.refer.SkuData;
import net.zalvovan.m.billing.raven.sku.SkuManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class SkuListSegment extends BaseSegment implements ISegment {
    private static final String TAG = "SkuListSegment";

    @Override
    public Map<String, String> getQueryParameters(Uri uri) {
        return super.getQueryParameters(uri);
    }

    @Override
    public Object convertQueryToObject(Map<String, String> parameters) {
        // REQUIRE : storeType, gameCode, playerId, storedKey
        if (!parameters.containsKey("storeType") || !parameters.containsKey("gameCode") || !parameters.containsKey("playerId") || !parameters.containsKey("storedKey")) {
            return null;
        }
        // storedKey is required but not put into SkuData; execute reads it again from the raw
        // parameters map.
        String storeTypeStr = parameters.get("storeType");
        String gameCodeStr = parameters.get("gameCode");
        String playerId = parameters.get("playerId");
        String storedKey = parameters.get("storedKey");

        // OPTION
        String kindType = parameters.get("kindType");
        String worldId = parameters.get("worldId");

        // A required key present with an empty value also yields null.
        if (Utility.isEmpty(storeTypeStr) || Utility.isEmpty(gameCodeStr) || Utility.isEmpty(playerId) || Utility.isEmpty(storedKey)) {
            return null;
        }

        SkuData data = new SkuData(storeTypeStr, gameCodeStr, playerId);
        // Without a usable kindType the request falls back to "C", unlike SkuIdsSegment, which
        // leaves it unset.
        if (!Utility.isEmpty(kindType)) data.setKindType(kindType);
        else data.setKindType("C");
        if (!Utility.isEmpty(worldId)) data.setWorldId(worldId);

        return data;
    }

    @Override
    public void execute(Object objectParameter, Object objectData, final Map<String, String> parameters, final OnSegmentCallback callback) {
        if (objectData == null || !(objectData instanceof SkuData)) {
            callback.onSegment(new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL.getResponse(), "unknown objectData, need SkuData object."), null);
            return;
        }

        final Context context = (Context) objectParameter;
        // parameters must be the map that convertQueryToObject accepted, since storedKey comes
        // from it and not from SkuData.
        final String storedKey = parameters.get("storedKey");

        // While SkuManagerFactory still holds this storedKey, a new request with the same key is
        // turned away with INITIALIZE_FAIL and a null map.
        if (SkuManagerFactory.containKey(storedKey)) {
            IAP.logIAP(TAG, "still in progress some skulist request. : " + storedKey);
            callback.onSegment(new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL.getResponse(), "still in progress some skulist request."), null);
            return;
        }

        SkuData data = (SkuData) objectData;
        try {
            SkuManagerFactory.getInstance(context, storedKey).querySkuList(data.toJSONString(), new OnSkuListener() {
                @Override
                public void onSkuList(IAPResult iapResult, List<IAPSku> list) {
                    // Nothing is written unless the query succeeded and returned at least one
                    // product; a failed query writes nothing under storedKey.
                    if (iapResult.isSuccess() && list.size() > 0) {
                        try {
                            JSONArray jsonArray = new JSONArray();
                            for (IAPSku sku : list) {
                                JSONObject jsonObject = new JSONObject();
                                // Example: products a and b produce a two-element array of
                                // productCode and dispAmount pairs, written as one string under
                                // storedKey.
                                jsonObject.put("productCode", sku.getItemId());
                                jsonObject.put("dispAmount", sku.getDispAmount());
                                jsonArray.put(jsonObject);

                                IAP.logIAP(TAG, sku.getItemId() + " : " + sku.getDispAmount());
                            }

                            if(jsonArray.length() > 0) {
                                PreferencesManager.update(context, null, storedKey, jsonArray.toString());
                                IAP.logIAP(TAG, "skulist stored > " + storedKey + " : " + PreferencesManager.read(context, null, storedKey));
                            }
                        } catch (Exception e) {
                            // A JSON error is only printed; the query's own result is still
                            // reported unchanged.
                            e.printStackTrace();
                        }
                    }

                    // The map is built on success and failure alike, so the caller can always look
                    // up the cache by storedKey afterwards.
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("storedKey", storedKey);
                    // The key is released before the callback runs, and the catch block below
                    // releases it as well.
                    SkuManagerFactory.release(storedKey);
                    callback.onSegment(iapResult, map);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();

            // Starting the query threw, so the key is released and EXCEPTION_OCCURE is returned
            // with no map.
            SkuManagerFactory.release(storedKey);
            callback.onSegment(new IAPResult(IAPResult.IAPResponse.EXCEPTION_OCCURE), null);
        }
    }
}
