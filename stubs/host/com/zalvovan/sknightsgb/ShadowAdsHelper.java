/*
 * Part of the engine stand-in (see EngineStandIn): takes over AdsHelper's native OnAdvertResult.
 */
package com.zalvovan.sknightsgb;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AdsHelper.class)
public class ShadowAdsHelper {
    @Implementation
    protected void OnAdvertResult(String result) {
        EngineStandIn.record("OnAdvertResult", result);
    }
}
