/*
 * Stand-in for the billing service's product environment (a billing service, not rebuilt): the
 * product server's address, which the Network stand-in answers for.
 */
package net.zalvovan.m.billing.raven.sku;

import android.content.Context;

public class SkuEnvironment {
    private static final SkuEnvironment instance = new SkuEnvironment();

    public static SkuEnvironment getInstance(Context context) {
        return instance;
    }

    public String getSkuPrivateIdsUrl() {
        return "https://billing.example/sku/private/ids";
    }
}
