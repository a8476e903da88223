/*
 * Shows a given URL in a web-view dialog as a single plugin instance that also answers the host's
 * lifecycle, deep-link and session callbacks. The static show methods first check for a current
 * activity and skip the URL if it was marked as not to be shown today. Otherwise, on the UI
 * thread, they set cookies, optionally unlock rotation and create the dialog. The dialog is kept
 * on the singleton so that close, onDestroy and onConfigurationChanged act on the latest one. Deep
 * links carrying a url query parameter go through the same show path, and session creation sends a
 * new-version log once per version change.
 */
package com.zalvovan.uiview;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalvovan.Log;
import com.zalvovan.UIView;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.plugin.IDeepLink;
import com.zalvovan.plugin.IUIView;
import com.zalvovan.uiview.common.CommonWebViewDataManager;
import com.zalvovan.uiview.common.CommonWebViewDeepLinkManager;
import com.zalvovan.uiview.common.CommonWebViewDialog;
import com.zalvovan.uiview.common.CommonWebViewLog;
import com.zalvovan.util.CookieHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class CommonWebView implements IUIView, IDeepLink
{
    /**
     * Location id last passed to setLocation; it is static, so it belongs to the class rather than
     * to the instance.
     */
    public static int COMMON_WEBVIEW;
    private static final String VERSION = "1.3.0.4007.4";
    private static final String TAG = CommonWebView.class.getName();

    /**
     * Lazy holder: the instance is created when getInstance first touches this class, and class
     * initialization makes that creation happen once, even across threads.
     */
    private static class CommonWebViewHolder
    {
        static final CommonWebView instance = new CommonWebView();
    }

    public static CommonWebView getInstance()
    {
        return CommonWebViewHolder.instance;
    }

    /**
     * Latest dialog created by the static show; each show replaces it, and only this one is
     * dismissed or told of configuration changes.
     */
    private CommonWebViewDialog commonWebViewDialog;

    private CommonWebView()
    {
        android.util.Log.i(TAG, "[Plug-in Version] CommonWebView : " + VERSION);
    }

    @Override
    public void setLocation(int location, int unused)
    {
        // The second argument is ignored.
        COMMON_WEBVIEW = location;
    }

    @Override
    public void show(int location, @Nullable final UIView.UIViewListener uiViewListener)
    {
        // Without a URL nothing can be shown, so this path only reports failure, and only to a
        // non-null listener.
        Log.w(TAG, "Cannot know url to load");
        Log.w(TAG, "Use this API: show(String url, UIViewListener listener)");

        if (uiViewListener != null)
        {
            uiViewListener.onFailed();
        }
    }

    @Override
    public void close()
    {
        // Dismissing fires the listener set in show, which restores orientation and sends
        // onClosed.
        if (commonWebViewDialog != null && commonWebViewDialog.isShowing())
        {
            commonWebViewDialog.dismiss();
        }
    }

    @Override
    public void onDestroy()
    {
        if (commonWebViewDialog != null && commonWebViewDialog.isShowing())
        {
            commonWebViewDialog.dismiss();
        }
    }

    @Override
    public void onPause()
    {

    }

    @Override
    public void onStop()
    {

    }

    @Override
    public void onResume()
    {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // Forwarded only while the dialog is visible; a dismissed dialog gets nothing.
        if (commonWebViewDialog != null && commonWebViewDialog.isShowing())
        {
            commonWebViewDialog.onConfigurationChanged();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {

    }

    @Override
    public void onDeepLink(Uri uri)
    {
        if (uri == null)
        {
            Log.w(TAG, "onDeepLink: uri is null");
            return;
        }

        // Only the url query parameter is used; a missing or empty value ends the call with a
        // warning and no listener events.
        String url = uri.getQueryParameter("url");
        if (TextUtils.isEmpty(url))
        {
            Log.w(TAG, "onDeepLink: query param url is null or empty");
            return;
        }

        // This listener only logs, except onRewarded, which also starts the rewarded deep link.
        show(url, new UIView.UIViewListener()
        {
            @Override
            public void onOpened()
            {
                Log.d(TAG, "CommonWebView Opened");
            }

            @Override
            public void onClosed()
            {
                Log.d(TAG, "CommonWebView Closed");
            }

            @Override
            public void onFailed()
            {
                Log.d(TAG, "CommonWebView Failed");
            }

            @Override
            public void onRewarded()
            {
                Log.d(TAG, "CommonWebView Rewarded");

                CommonWebViewDeepLinkManager.startDeepLink(CommonWebViewDeepLinkManager.getRewardedUri());
            }
        });
    }

    @Override
    public void onInitializedSession()
    {

    }

    @Override
    public void onCreatedSession()
    {
        // Uses the application context, so the version check works even with no activity in front.
        Context context = ActivityManager.getInstance().getApplicationContext();
        boolean isNew = isNewVersion(context);

        if (isNew)
        {
            CommonWebViewLog.sendNewVersion("CommonWebView", VERSION, ConfigurationImpl.getInstance().getGameCode());
        }
    }

    @Override
    public void onSignedSession()
    {

    }

    @Override
    public void onUpdatedSession(int updatedState)
    {

    }

    /**
     * A fresh default configuration is built per call, so its session-driven defaults reflect the
     * session at that moment.
     */
    public static void show(String url, UIView.UIViewListener uiViewListener)
    {
        CommonWebViewConfiguration configuration = new CommonWebViewConfiguration.Builder().build();
        show(url, configuration, uiViewListener);
    }

    /**
     * Listener outcomes: no activity gives onFailed, and a URL already marked for today gives
     * onClosed without onOpened. Otherwise onOpened follows the dialog's show and onClosed follows
     * its dismissal.
     */
    public static void show(final String url, final CommonWebViewConfiguration configuration, final UIView.UIViewListener uiViewListener)
    {
        Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null)
        {
            Log.w(TAG, "activity is null");
            if (uiViewListener != null)
            {
                uiViewListener.onFailed();
            }
            return;
        }

        String transaction = CommonWebViewDataManager.loadTransactions(activity.getApplicationContext(), url);
        // The stored value for this URL is compared with today's date written as eight digits,
        // yyyyMMdd. A match means the page was set aside for today; any other stored value lets it
        // show.
        String nowTransaction = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
        if (transaction.equals(nowTransaction))
        {
            Log.i(TAG, "Not Show Today");
            if (uiViewListener != null)
            {
                uiViewListener.onClosed();
            }
            return;
        }

        // Dialog work runs on the UI thread, so this method may return before the dialog appears.
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                int theme = com.zalvovan.Configuration.UIVIEW_DEFAULT_THEME;

                // Set cookie
                Map<String, String> commonCookieMap = SessionImpl.getInstance().getCommonCookies();
                CookieHelper.setZalvovanCookies(activity, commonCookieMap);

                // Set orientation
                int orientation = activity.getRequestedOrientation();
                if (configuration.isUseRotation())
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

                // Show
                CommonWebView commonWebViewSelf = getInstance();
                // Stored on the singleton because this method is static; close and the lifecycle
                // calls reach the dialog only through this field.
                commonWebViewSelf.commonWebViewDialog = new CommonWebViewDialog(activity, theme, url, configuration, uiViewListener);
                commonWebViewSelf.commonWebViewDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        if (configuration.isUseRotation())
                            activity.setRequestedOrientation(orientation);

                        if (uiViewListener != null)
                        {
                            uiViewListener.onClosed();
                        }
                    }
                });
                commonWebViewSelf.commonWebViewDialog.show();

                // Called after show() so listeners see onOpened only once the dialog has been
                // asked to appear.
                if (uiViewListener != null)
                {
                    uiViewListener.onOpened();
                }
            }
        });
    }

    /**
     * Returns true once per version change: on a mismatch the stored version is overwritten, so
     * the next call with the same constant returns false.
     */
    boolean isNewVersion(Context context)
    {
        if (!CommonWebViewDataManager.getVersion(context).equals(VERSION))
        {
            CommonWebViewDataManager.setVersion(context, VERSION);
            return true;
        }

        return false;
    }
}
