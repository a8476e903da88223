/*
 * Turns a deep-link query into a purchase and runs it through PayTransaction, allowing one
 * purchase at a time. convertQueryToObject checks the five required keys, builds a TransactionData
 * and packs any unknown keys into a reserved parameter. execute then needs that object plus an
 * Activity. It runs a remain check whose outcome is only logged, then the pay flow, and on a
 * verification error a second remain check that may replace the pay result. A static busy flag and
 * loading dialog are shared by all instances and cleared before a started purchase reports its
 * result.
 */
package net.zalvovan.m.billing.raven.pay.deeplink.segment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import net.zalvovan.m.billing.raven.helper.Utility;
import net.zalvovan.m.billing.raven.pay.PayEnvironment;
import net.zalvovan.m.billing.raven.pay.PayTransaction;
import net.zalvovan.m.billing.raven.pay.callback.OnPayCallback;
import net.zalvovan.m.billing.raven.pay.callback.OnSegmentCallback;
import net.zalvovan.m.billing.raven.pay.deeplink.BaseSegment;
import net.zalvovan.m.billing.raven.pay.deeplink.ISegment;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.TransactionData;

public class PurchaseSegment extends BaseSegment implements ISegment {
    private static final String TAG = "PurchaseSegment";

    /**
     * Static, so the dialog and busy flag are shared by every PurchaseSegment in the process, and
     * a second purchase cannot start while any instance holds the flag.
     */
    private static ProgressDialog mLoading = null;
    private static boolean mInProgress = false;
    /**
     * Claims the purchase slot under the class lock. It returns false without touching the UI when
     * a purchase is running. Otherwise it marks the slot taken, greys the activity background,
     * shows a non-cancelable spinner and returns true.
     */
    private static synchronized boolean flagSartProgress(Activity activity) {
        if (mInProgress) return false;

        // The flag is set before the UI work, so even if building or showing the dialog throws,
        // the slot stays claimed and true is returned; flagEndProgress is still needed to free it.
        mInProgress = true;
        try {
            Utility.setActivityBackgroundColor(activity, Color.LTGRAY);

            mLoading = new ProgressDialog(activity);
            mLoading.setTitle(null);
            mLoading.setMessage("Loading...");
            mLoading.setIndeterminate(true);
            mLoading.setCancelable(false);
            mLoading.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }
    /**
     * Uses the same class lock as flagSartProgress, so a release cannot interleave with a claim;
     * with no dialog showing it only clears the flag.
     */
    private static synchronized void flagEndProgress() {
        mInProgress = false;
        if (mLoading != null && mLoading.isShowing()) mLoading.dismiss();
    }

    @Override
    public Map<String, String> getQueryParameters(Uri uri) {
        return super.getQueryParameters(uri);
    }

    @Override
    public Object convertQueryToObject(Map<String, String> parameters) {
        // Works on a copy so the removals below leave the caller's map intact; whatever remains
        // afterwards counts as extra data.
        Map<String, String> map = new HashMap<String, String>(parameters);

        // REQUIRE : storeType, gameCode, productCode, playerId, callbackUri
        if (!map.containsKey("storeType") || !map.containsKey("gameCode") || !map.containsKey("productCode") || !map.containsKey("playerId") || !map.containsKey("callbackUri")) {
            return null;
        }
        // Each known key is removed as it is read, so only unrecognised keys stay in map.
        // callbackUri is checked but not stored in the TransactionData, and worldId is optional.
        String storeTypeStr = map.remove("storeType");
        String gameCodeStr = map.remove("gameCode");
        String productCode = map.remove("productCode");
        String playerId = map.remove("playerId");
        String callbackUri = map.remove("callbackUri");
        String worldId = map.remove("worldId");

        // A key present with an empty value also makes the query return null, the same as a
        // missing key.
        if (Utility.isEmpty(storeTypeStr) || Utility.isEmpty(gameCodeStr) || Utility.isEmpty(productCode) || Utility.isEmpty(playerId) || Utility.isEmpty(callbackUri)) {
            return null;
        }

        TransactionData data = new TransactionData(storeTypeStr, gameCodeStr, playerId);
        data.setItemId(productCode);
        data.setModeFlag("DL");
        if (!Utility.isEmpty(worldId)) data.setWorldId(worldId);

        // Example: the five required keys plus worldId and lang leave only lang in map, so one
        // reserved parameter built by the inherited getJsonParameters is added; with no extra keys
        // nothing is added.
        if (map.size() > 0) data.addParam("reserved", getJsonParameters(map));

        return data;
    }

    @Override
    public void execute(Object objectParameter, Object objectData, final Map<String, String> parameters, final OnSegmentCallback callback) {
        // Rejects anything that is not a TransactionData, including the null convertQueryToObject
        // returns for a bad query, before the slot is claimed, so the busy flag is left alone.
        if (objectData == null || !(objectData instanceof TransactionData)) {
            callback.onSegment(new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL.getResponse(), "unknown objectData, need TransactionData object."), null);
            return;
        }

        // objectParameter must be an Activity because the spinner and every PayTransaction flow
        // are given it.
        final Activity activity = (Activity) objectParameter;
        if (!flagSartProgress(activity)) {
            IAP.logIAP(TAG, "still in progress some skulist request.");
            callback.onSegment(new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL.getResponse(), "still in progress some purchase request."), null);
            return;
        }

        final TransactionData purchaseData = (TransactionData) objectData;
        final PayTransaction payTransaction = PayTransaction.newInstance(getEnvironmentConfig(activity));

        try {
            // 1. 재 결재 확인
            // 2. 결제 진행
            // 3. 결제시 '검증 오류' 이면 재 결재 확인
            // 4. 재 결재가 확인 되면 IAPResult 만 변경하여 '결제 성공' 으로 변경
            payTransaction.startRemainFlow(activity, purchaseData, '6', true, new OnPayCallback() {
                @Override
                public void onPay(final IAPResult remainResult, int count, String remainCount) {
                    // The outcome of this first remain check is only logged; the pay flow starts
                    // whether it succeeded or not.
                    IAP.logIAP(TAG, "previous remain : " + remainResult.getResponse() + ", " + remainResult.getMessage());

                    payTransaction.startPayFlow(activity, purchaseData, new OnPayCallback() {
                        @Override
                        public void onPay(final IAPResult payResult, int responseCode, String receipt) {
                            // Only a verification error triggers the second remain check; every
                            // other response code, success or failure, is reported unchanged.
                            if (responseCode == IAPResult.IAPResponse.BILL_VERIFY_ERROR.getResponse()) {
                                // 검증 오류인 경우 remain 가 있는지 다시 확인
                                payTransaction.startRemainFlow(activity, purchaseData, '6', true, new OnPayCallback() {
                                    @Override
                                    public void onPay(final IAPResult remainResult, int count, String remainCount) {
                                        flagEndProgress();
                                        try {
                                            // Example: a successful check with remainCount "2"
                                            // parses to 2 > 0, so remainResult replaces the
                                            // verification error. A remainCount of "0", an empty
                                            // value, an unparsable string or a failed check all
                                            // fall through to payResult.
                                            if (remainResult.isSuccess() && !Utility.isEmpty(remainCount) && Integer.parseInt(remainCount) > 0) {
                                                //결제 성공
                                                callback.onSegment(remainResult, null);
                                                return;
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        callback.onSegment(payResult, null);
                                    }
                                });
                            } else {
                                flagEndProgress();

                                callback.onSegment(payResult, null);
                            }
                        }
                    });
                }
            });
        } catch (Exception e) {
            e.printStackTrace();

            // Starting the flows threw, so the slot is freed and EXCEPTION_OCCURE is reported with
            // no data map.
            flagEndProgress();
            callback.onSegment(new IAPResult(IAPResult.IAPResponse.EXCEPTION_OCCURE), null);
        }
    }

    /**
     * Builds a new default PayEnvironment from the context on each call, once per purchase in
     * execute.
     */
    public PayEnvironment getEnvironmentConfig(Context context) {
        return new PayEnvironment.Builder().build(context);
    }
}
