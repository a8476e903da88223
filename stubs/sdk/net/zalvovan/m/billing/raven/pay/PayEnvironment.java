/*
 * Stand-in for the billing service's payment environment (a billing service, not rebuilt).
 */
package net.zalvovan.m.billing.raven.pay;

import android.content.Context;

public class PayEnvironment {
    private PayEnvironment() {
    }

    public static class Builder {
        public PayEnvironment build(Context context) {
            return new PayEnvironment();
        }
    }
}
