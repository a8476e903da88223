/*
 * Stand-in for the billing service's payment flow (a billing service, not rebuilt). It answers
 * unpaid: the remain check finds no unfinished purchase, and the store never completes a purchase.
 */
package net.zalvovan.m.billing.raven.pay;

import android.app.Activity;

import net.zalvovan.m.billing.raven.pay.callback.OnPayCallback;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.TransactionData;

public class PayTransaction {
    private PayTransaction() {
    }

    public static PayTransaction newInstance(PayEnvironment environment) {
        return new PayTransaction();
    }

    public void startRemainFlow(Activity activity, TransactionData data, char type, boolean consume, OnPayCallback callback) {
        callback.onPay(new IAPResult(IAPResult.IAPResponse.RESPONSE_OK), 0, "0");
    }

    public void startPayFlow(Activity activity, TransactionData data, OnPayCallback callback) {
        IAP.logIAP("PayTransaction", "purchase " + data + ": not completed by the store");
        IAPResult unpaid = new IAPResult(IAPResult.IAPResponse.PURCHASE_NOT_COMPLETED);
        callback.onPay(unpaid, unpaid.getResponse(), null);
    }
}
