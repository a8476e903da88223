/*
 * Working replacement for the billing SDK's deep-link segment callback; the map may be null.
 */
package net.zalvovan.m.billing.raven.pay.callback;

import java.util.Map;

import net.zalvovan.m.billing.raven.refer.IAPResult;

public interface OnSegmentCallback {
    void onSegment(IAPResult result, Map<String, String> map);
}
