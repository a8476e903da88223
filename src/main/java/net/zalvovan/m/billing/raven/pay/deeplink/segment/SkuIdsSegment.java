/*
 * Handles a deep link that asks for product codes. convertQueryToObject builds a SkuData from
 * storeType, gameCode and playerId, adding kindType and worldId when given. execute posts that
 * data as JSON to the private-ids URL from SkuEnvironment. The reply is parsed as a JSON array and
 * its PRODUCT_CODE values are joined with commas. The caller gets RESPONSE_OK with an "ids" entry
 * only when that string is non-empty. Otherwise the result is INITIALIZE_FAIL for a wrong data
 * object and EXCEPTION_OCCURE for any other failure.
 */
package net.zalvovan.m.billing.raven.pay.deeplink.segment;

import android.content.Context;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import net.zalvovan.m.billing.raven.helper.Utility;
import net.zalvovan.m.billing.raven.network.Network;
import net.zalvovan.m.billing.raven.network.callback.OnSkuListCallback;
import net.zalvovan.m.billing.raven.pay.callback.OnSegmentCallback;
import net.zalvovan.m.billing.raven.pay.deeplink.BaseSegment;
import net.zalvovan.m.billing.raven.pay.deeplink.ISegment;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.SkuData;
import net.zalvovan.m.billing.raven.sku.SkuEnvironment;

import org.json.JSONArray;
import org.json.JSONObject;

public class SkuIdsSegment extends BaseSegment implements ISegment {
    private static final String TAG = "SkuIdsSegment";

    @Override
    public Map<String, String> getQueryParameters(Uri uri) {
        return super.getQueryParameters(uri);
    }

    @Override
    public Object convertQueryToObject(Map<String, String> parameters) {
        // REQUIRE : storeType, gameCode, playerId
        if (!parameters.containsKey("storeType") || !parameters.containsKey("gameCode") || !parameters.containsKey("playerId")) {
            return null;
        }
        // Values are read without copying or removing, and keys other than these five are ignored.
        String storeTypeStr = parameters.get("storeType");
        String gameCodeStr = parameters.get("gameCode");
        String playerId = parameters.get("playerId");

        // OPTION
        String kindType = parameters.get("kindType");
        String worldId = parameters.get("worldId");

        // A required key present with an empty value also yields null.
        if (Utility.isEmpty(storeTypeStr) || Utility.isEmpty(gameCodeStr) || Utility.isEmpty(playerId)) {
            return null;
        }

        SkuData data = new SkuData(storeTypeStr, gameCodeStr, playerId);
        // kindType and worldId are set only when non-empty; otherwise SkuData keeps whatever its
        // constructor gives.
        if (!Utility.isEmpty(kindType)) data.setKindType(kindType);
        if (!Utility.isEmpty(worldId)) data.setWorldId(worldId);

        return data;
    }

    @Override
    public void execute(Object objectParameter, Object objectData, final Map<String, String> parameters, final OnSegmentCallback callback) {
        // Rejects the null that convertQueryToObject returns for a bad query, and any non-SkuData
        // object, before any network work.
        if (objectData == null || !(objectData instanceof SkuData)) {
            callback.onSegment(new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL.getResponse(), "unknown objectData, need SkuData object."), null);
            return;
        }

        Context context = (Context) objectParameter;
        SkuData data = (SkuData) objectData;
        try {
            // The request body is SkuData.toJSONString() and the URL comes from
            // getEnvironmentConfig, so an exception while preparing either reaches the catch
            // below.
            new Network().sendSkuList(getEnvironmentConfig(context).getSkuPrivateIdsUrl(), data.toJSONString(), new OnSkuListCallback() {
                @Override
                public void onSkuList(int status, String jsonStr) {
                    // Starts as a failure and becomes RESPONSE_OK only after a non-empty id string
                    // is built. A non-zero status, empty body, parse error or empty array all
                    // reach the callback as EXCEPTION_OCCURE with a null map.
                    IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.EXCEPTION_OCCURE);
                    Map<String, String> map = null;
                    if (status == 0 && !Utility.isEmpty(jsonStr)) {
                        try {
                            String ids = makeResponseFormat(jsonStr);
                            if (!Utility.isEmpty(ids)) {
                                map = new HashMap<String, String>();
                                map.put("ids", ids);
                                iapResult = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    callback.onSegment(iapResult, map);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            callback.onSegment(new IAPResult(IAPResult.IAPResponse.EXCEPTION_OCCURE), null);
        }
    }

    /**
     * Example: [{"PRODUCT_CODE":"a"},{"PRODUCT_CODE":"b"}] becomes "a,b". optString gives an empty
     * string for an element without PRODUCT_CODE, so [{"PRODUCT_CODE":"a"},{}] gives "a,". A body
     * that is not a JSON array, or an element that is not an object, throws to the caller's catch.
     */
    private String makeResponseFormat(String resultCallback) throws Exception {
        StringBuilder sb = new StringBuilder();

        JSONArray jsonArray = new JSONArray(resultCallback);
        int length = jsonArray.length();

        for (int i = 0; i < length; i++) {
            if (i != 0) sb.append(",");

            JSONObject jsonObject = jsonArray.getJSONObject(i);
            String productCodeStr = jsonObject.optString("PRODUCT_CODE");
            sb.append(productCodeStr);
        }
        IAP.logIAP(TAG, "ids=" + sb.toString());

        return sb.toString();
    }

    /**
     * Returns the SkuEnvironment from getInstance for this context; execute reads only its
     * private-ids URL.
     */
    public SkuEnvironment getEnvironmentConfig(Context context) {
        return SkuEnvironment.getInstance(context);
    }
}
