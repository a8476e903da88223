/*
 * Stand-in for the IronSource ad service, which is not rebuilt here. A rewarded video is
 * available once init has had a non-empty app key; showRewardedVideo plays it the way the real
 * one does, later on the main thread: opened, started, ended, rewarded, closed. An empty placement
 * name fails to show.
 */
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

public class IronSource {
    public enum AD_UNIT { REWARDED_VIDEO }

    private static RewardedVideoListener listener;
    private static boolean available = false;

    public static void setRewardedVideoListener(RewardedVideoListener l) {
        listener = l;
    }

    public static void setMetaData(String key, String value) {
    }

    public static void init(Activity activity, String appKey, AD_UNIT... adUnits) {
        available = appKey != null && !appKey.isEmpty();
    }

    public static void shouldTrackNetworkState(Activity activity, boolean track) {
    }

    public static void setConsent(boolean consent) {
    }

    public static boolean isRewardedVideoAvailable() {
        return available;
    }

    public static void showRewardedVideo(final String placementName) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (placementName == null || placementName.isEmpty()) {
                    listener.onRewardedVideoAdShowFailed(new IronSourceError(509, "Show Fail - No placement name"));
                    return;
                }
                listener.onRewardedVideoAdOpened();
                listener.onRewardedVideoAdStarted();
                listener.onRewardedVideoAdEnded();
                listener.onRewardedVideoAdRewarded(new Placement(placementName));
                listener.onRewardedVideoAdClosed();
            }
        });
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }
}
