/*
 * Working replacement for the billing SDK's payment callback. The pay flow hands the response
 * code as the int; the remain flow hands the number of unfinished purchases as the String.
 */
package net.zalvovan.m.billing.raven.pay.callback;

import net.zalvovan.m.billing.raven.refer.IAPResult;

public interface OnPayCallback {
    void onPay(IAPResult result, int code, String detail);
}
