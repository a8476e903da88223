/*
 * Bridges IronSource rewarded-video ads to native game code. The game calls the static entry
 * points, IronSource reports back through the listener callbacks, and each report becomes a
 * "Status\r\nmessage" string that is handed to the native OnAdvertResult on the UI thread. One
 * shared instance holds all state, so Build (which runs initialize) must come before any show, and
 * onActivityResume/onActivityPause pass on the activity lifecycle. A show sets two flags:
 * m_WaitClose blocks a second show until the ad closes or fails, and m_WaitResult records that no
 * reward has come yet. If the ad closes before the reward, a 3-second task waits; a reward inside
 * that window cancels it and reports success, otherwise it reports failure.
 */
package com.zalvovan.sknightsgb;

import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.integration.IntegrationHelper;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;
import com.zalvovan.Log;

import java.io.IOException;

public class AdsHelper implements RewardedVideoListener {
    private final String TAG = "AdsHelper";
    private final int STATUS_START   = 0;
    private final int STATUS_EVENT   = 1;
    private final int STATUS_SUCCESS = 3;
    private final int STATUS_FAILED  = 4;
    private final String ERR_CANCEL  = "0";
    /**
     * Sent with a Failed result when showAdvert refuses to show, so the game receives
     * "Failed\r\n1".
     */
    private final String ERR_UNAVAILABLE  = "1";
    /**
     * Set by a successful show and cleared by the reward callback or a show failure;
     * onRewardedVideoAdClosed reads it to decide whether a reward is still pending.
     */
    private boolean m_WaitResult = false;
    /**
     * Set by a successful show and cleared when the ad closes or fails to show; while it is set,
     * showAdvert rejects further requests.
     */
    private boolean m_WaitClose = false;
    /**
     * Stays empty until the first successful show; after that, availability changes are reported
     * to the game.
     */
    private String m_PlacementName = "";
    /**
     * Last rewarded placement; its name, not the message argument, goes into Success results.
     */
    private Placement m_Placement;
    private AdsResultTask m_ResultTask = null;

    private static MainActivity GetMainActivity() {
        return MainActivity.sMainActivity;
    }

    private AdsHelper() {
    }
    /**
     * Holder idiom: the instance is created when Holder is first loaded on the first getInstance
     * call, and JVM class initialization makes that creation happen once.
     */
    private static final class Holder {
        public static final AdsHelper s_AdsHelperSingleton = new AdsHelper();
    }

    public static synchronized AdsHelper getInstance() {
        return AdsHelper.Holder.s_AdsHelperSingleton;
    }
    public static void Build() {
        AdsHelper ads =  getInstance();
        ads.initialize();
    }

    /**
     * The listener is registered before IronSource.init, so callbacks raised during initialization
     * already reach this object; the app key comes from a string resource, and false is returned
     * in every case.
     */
    public boolean initialize() {
        MainActivity mainActivity = GetMainActivity();
        IronSource.setRewardedVideoListener(this);
        IronSource.setMetaData("AdMob_TFCD", "false");
        IronSource.setMetaData("AdMob_TFUA", "false");
        IronSource.setMetaData("Facebook_IS_CacheFlag", "VIDEO");
        String appKey = mainActivity.getResources().getString(R.string.IRONSOURCE_APP_ID);
        IronSource.init(mainActivity, appKey, IronSource.AD_UNIT.REWARDED_VIDEO);

        IronSource.shouldTrackNetworkState(mainActivity, true);
        IntegrationHelper.validateIntegration(mainActivity);
        IronSource.setConsent(true);
        return false;
    }
    public static void onActivityResume() {
        getInstance().onResume();
    }

    public static void onActivityPause() {
        getInstance().onPause();
    }
    public static boolean IsAdvertAvilable() {
        return getInstance().isAdvertAvilable();
    }
    public static void ShowAdvert(String placementName) {
        getInstance().showAdvert(placementName);
    }

    public boolean isAdvertAvilable() {
        return IronSource.isRewardedVideoAvailable();
    }
    /**
     * A successful call reports Start with the placement name, e.g. showAdvert("shop") sends
     * "Start\r\nshop"; either refusal sends "Failed\r\n1" and leaves both flags as they were.
     */
    public void showAdvert(String placementName) {
        Log.d(TAG, "showAdvert");
        if(!isAdvertAvilable()) {
            Log.d(TAG, "RewardedVideo is not available - " + placementName);
            sendVideoResult(STATUS_FAILED, ERR_UNAVAILABLE);
            return ;
        }
        if(m_WaitClose) {
            Log.d(TAG, "RewardedVideo is already - " + placementName);
            sendVideoResult(STATUS_FAILED, ERR_UNAVAILABLE);
            return ;
        }
        Log.d(TAG, "RewardedVideo placementName - " + placementName);
        IronSource.showRewardedVideo(placementName);
        m_PlacementName = placementName;
        sendVideoResult(STATUS_START, placementName);
        m_WaitResult = true;
        m_WaitClose = true;
    }

    public void onResume() {
        Log.d(TAG, "onResume");
        IronSource.onResume(GetMainActivity());
    }

    public void onPause() {
        Log.d(TAG, "onPause");
        IronSource.onPause(GetMainActivity());
    }

    /**
     * Returns null when Play services is missing or needs repair, or on an I/O error; each of
     * those exceptions is only printed.
     */
    public String getGAID() {
        String gaid = null;
        try {
            gaid = AdvertisingIdClient.getAdvertisingIdInfo(GetMainActivity()).getId();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.d(TAG,"getGAID - " + gaid);
        return gaid;
    }

    public native void OnAdvertResult(String result);
    // status(start/event/success/failed) message(placementName, errorCode)
    public synchronized void sendVideoResult(int status, String message) {
        // Status 0 maps to Start, 1 to Event, 3 to Success and 4 to Failed; a status not listed
        // here leaves the string empty.
        String resultString = "";
        if (STATUS_START == status) {
            resultString = "Start\r\n" + message;
        }
        else if (STATUS_EVENT == status) {
            resultString = "Event\r\n" + message;
        }
        else if (STATUS_SUCCESS == status) {
            // Success ignores message and uses m_Placement, which only onRewardedVideoAdRewarded
            // sets.
            resultString = "Success\r\n" + m_Placement.getPlacementName();
        }
        else if (STATUS_FAILED == status) {
            resultString = "Failed\r\n" + message;
        }
        final String result = resultString;
        // The string is built on the calling thread (SDK callback or AsyncTask) and passed to the
        // native side on the UI thread.
        GetMainActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "sendVideoResult" + result);
                getInstance().OnAdvertResult(result);
            }
        });
    }

    @Override
    public void onRewardedVideoAdOpened() {
        Log.d(TAG, "onRewardedVideoAdOpened");
        MainActivity.SetPowerSavingModeFalse();
        sendVideoResult(STATUS_EVENT, "onRewardedVideoAdOpened");
    }

    @Override
    public void onRewardedVideoAdClosed() {
        Log.d(TAG, "onRewardedVideoAdClosed - " + m_WaitResult);
        sendVideoResult(STATUS_EVENT, "onRewardedVideoAdClosed");
        // If no reward has been seen yet, the 3-second wait starts and a later reward can cancel
        // it; if the reward already came, success is reported right away.
        if (m_WaitResult) {
            m_ResultTask = new AdsResultTask();
            m_ResultTask.execute();
        }
        else {
            sendVideoResult(STATUS_SUCCESS, "0");
        }

        // Cleared after reporting so the next showAdvert is accepted.
        m_WaitClose = false;
    }

    @Override
    public void onRewardedVideoAvailabilityChanged(boolean available) {
        Log.d(TAG, "onRewardedVideoAvailabilityChanged - " + available);
        if(!m_PlacementName.isEmpty()) {
            sendVideoResult(STATUS_EVENT, "onRewardedVideoAvailabilityChanged");
        }
    }

    @Override
    public void onRewardedVideoAdStarted() {
        Log.d(TAG, "onRewardedVideoAdStarted");
        sendVideoResult(STATUS_EVENT, "onRewardedVideoAdStarted");
    }

    @Override
    public void onRewardedVideoAdEnded() {
        Log.d(TAG, "onRewardedVideoAdEnded");
        sendVideoResult(STATUS_EVENT, "onRewardedVideoAdEnded");
    }

    @Override
    public void onRewardedVideoAdRewarded(Placement placement) {
        // Stored first because the Success string built later takes its placement name from this
        // field.
        m_Placement = placement;
        Log.d(TAG, "onRewardedVideoAdRewarded" + m_Placement.toString());
        sendVideoResult(STATUS_EVENT, "onRewardedVideoAdRewarded");
        // Cancelling a task that is still sleeping interrupts it, and AsyncTask then calls
        // onCancelled(Integer), which reports success, instead of onPostExecute.
        if (m_ResultTask != null && m_ResultTask.getStatus() == AsyncTask.Status.RUNNING) {
            Log.d(TAG, "onRewardedVideoAdRewardedTask.cancel");
            m_ResultTask.cancel(true);
        }
        // Cleared so that a close arriving after the reward reports success immediately.
        m_WaitResult = false;
    }

    @Override
    public void onRewardedVideoAdShowFailed(IronSourceError error) {
        Log.d(TAG, "onRewardedVideoAdShowFailed" + error.toString());
        // The Event report carries code and message on separate lines; after a 100 ms pause on the
        // callback thread, the Failed report carries only the code followed by \r\n.
        sendVideoResult(STATUS_EVENT, "onRewardedVideoAdShowFailed\r\n" + error.getErrorCode() + "\r\n" + error.getErrorMessage());
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        sendVideoResult(STATUS_FAILED, error.getErrorCode() + "\r\n");
        // Both flags are cleared so a new showAdvert is accepted.
        m_WaitClose = false;
        m_WaitResult = false;
    }

    @Override
    public void onRewardedVideoAdClicked(Placement placement) {
        Log.d(TAG, "onRewardedVideoAdClicked" + placement.toString());
        sendVideoResult(STATUS_EVENT, "onRewardedVideoAdClicked");
    }

    // Waits for a reward callback after the ad closes; reports failure if none arrives in time
    private class AdsResultTask extends AsyncTask<Integer, Integer, Integer> {
        @Override
        protected Integer doInBackground(Integer... params) {
            Log.d(TAG, "AdsResultTask.doInBackground");
            try {
                // The 3000 ms sleep is the window in which a reward can still arrive; an interrupt
                // from cancel ends it early and 0 is still returned.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            Log.d(TAG, "AdsResultTask.onPostExecute");
            AdsHelper ads = AdsHelper.getInstance();
            // Runs only when the wait ran out without being cancelled, so the game receives
            // "Failed\r\n0".
            ads.sendVideoResult(STATUS_FAILED, "0");
        }

        @Override
        protected void onCancelled() {
            // Only logs; the success report lives in the Integer overload.
            Log.d(TAG, "AdsResultTask.onCancelled");

        }
        @Override
        protected void onCancelled(Integer result) {
            Log.d(TAG, "AdsResultTask.onCancelled" + result);

            AdsHelper ads = AdsHelper.getInstance();
            // The reward arrived during the wait, so a Success result with the rewarded placement
            // name is sent.
            ads.sendVideoResult(STATUS_SUCCESS, "");
        }
    }
}
