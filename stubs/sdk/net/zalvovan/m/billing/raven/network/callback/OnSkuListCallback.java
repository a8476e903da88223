/*
 * Working replacement for the billing SDK's product server callback: status 0 is success.
 */
package net.zalvovan.m.billing.raven.network.callback;

public interface OnSkuListCallback {
    void onSkuList(int status, String jsonStr);
}
