/*
 * Shows the coupon page, whose URL comes from the session's couponUrl value, in a dialog, as a
 * single plugin instance that answers host lifecycle and session callbacks. show uses the
 * configuration stored by setViewConfiguration, or builds and keeps a default one, and hands it to
 * showCoupon. showCoupon checks for an activity, a coupon URL and a not-show-today record. It
 * then, on the UI thread, writes coupon and common cookies, optionally unlocks rotation, creates
 * and shows the dialog and logs the showing. Session creation sends a new-version log once per
 * version change.
 */
package com.zalvovan.uiview;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.UIView;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.plugin.IUIView;
import com.zalvovan.uiview.coupon.CouponDataManager;
import com.zalvovan.uiview.coupon.CouponDialog;
import com.zalvovan.uiview.coupon.CouponLog;
import com.zalvovan.util.CookieHelper;
import com.zalvovan.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Coupon implements IUIView
{
    /**
     * Location id last passed to setLocation, shared through the class.
     */
    public static int COUPON;
    private static final String VERSION = "1.1.0.4002.3";
    private static final String TAG = Coupon.class.getName();

    /**
     * Lazy holder: the instance is created on the first getInstance call, and only once, as class
     * initialization guarantees.
     */
    private static class CouponHolder
    {
        static final Coupon instance = new Coupon();
    }

    public static Coupon getInstance()
    {
        return CouponHolder.instance;
    }

    /**
     * Latest dialog from showCoupon; close, onDestroy and onConfigurationChanged act on this one.
     */
    private CouponDialog couponDialog;
    /**
     * Null until setViewConfiguration is called or show builds a default; once built, the default
     * is reused on later shows.
     */
    private CouponViewConfiguration configuration;

    private Coupon()
    {
        android.util.Log.i(TAG, "[Plug-in Version] Coupon : " + VERSION);
    }

    @Override
    public void setLocation(int location, int unused)
    {
        // The second argument is ignored.
        COUPON = location;
    }

    @Override
    public void show(int location, @Nullable final UIView.UIViewListener uiViewListener)
    {
        // The location argument plays no part; only the stored configuration matters.
        if (configuration == null)
        {
            configuration = new CouponViewConfiguration.Builder().build();
        }
        showCoupon(configuration, uiViewListener);
    }

    /**
     * The parameter shadows the field of the same name. Listener outcomes: no activity or no
     * coupon URL gives onFailed, and a URL marked for today gives onClosed without onOpened.
     * Otherwise onOpened follows show and onClosed follows dismissal.
     */
    private void showCoupon(CouponViewConfiguration configuration, final UIView.UIViewListener uiViewListener)
    {
        Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null)
        {
            Log.e(TAG, "Activity is null");
            if (uiViewListener != null)
            {
                uiViewListener.onFailed();
            }
            return;
        }

        SessionImpl session = SessionImpl.getInstance();

        final String couponURL = session.getUrl("couponUrl");
        if (TextUtils.isEmpty(couponURL))
        {
            Log.e(TAG, "couponUrl is null or empty.");
            if (uiViewListener != null)
            {
                uiViewListener.onFailed();
            }
            return;
        }

        // The not-show-today record is keyed by the coupon URL and matched against today's date as
        // yyyyMMdd; any other stored value lets the coupon show.
        String transaction = CouponDataManager.loadTransactions(activity.getApplicationContext(), couponURL);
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

        // Dialog work runs on the UI thread, so showCoupon may return before the dialog appears.
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                int theme = Configuration.UIVIEW_DEFAULT_THEME;

                // Coupon cookies are written before the common cookies, and both are in place
                // before the dialog is created.
                setCouponCookie(activity.getApplicationContext(), couponURL);

                // Set cookie
                Map<String, String> commonCookieMap = SessionImpl.getInstance().getCommonCookies();
                CookieHelper.setZalvovanCookies(activity, commonCookieMap);

                // Set orientation
                int orientation = activity.getRequestedOrientation();
                if (configuration.isUseRotation())
                {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }

                // Show
                String gameInfo = SessionImpl.getInstance().getUrl("gameInfoUrl");
                // gameInfoUrl is passed to the dialog as read, with no emptiness check here.
                couponDialog = new CouponDialog(activity, theme, couponURL, gameInfo, configuration, uiViewListener);
                couponDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        if (configuration.isUseRotation())
                        {
                            activity.setRequestedOrientation(orientation);
                        }

                        if (uiViewListener != null)
                        {
                            uiViewListener.onClosed();
                        }
                    }
                });
                couponDialog.show();

                // Logged right after show, so each created dialog is logged once.
                CouponLog.showCoupon();

                if (uiViewListener != null)
                {
                    uiViewListener.onOpened();
                }
            }
        });
    }

    /**
     * Takes effect at the next show; passing null makes that show build and keep a fresh default.
     */
    public static void setViewConfiguration(CouponViewConfiguration configuration)
    {
        getInstance().configuration = configuration;
    }

    @Override
    public void close()
    {
        if (couponDialog != null && couponDialog.isShowing())
        {
            couponDialog.dismiss();
        }
    }

    @Override
    public void onDestroy()
    {
        // Dismisses the last created dialog whether or not it is showing.
        if (couponDialog != null)
        {
            couponDialog.dismiss();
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
    public void onConfigurationChanged(android.content.res.Configuration newConfig)
    {
        // Forwarded only while the dialog is visible.
        if (couponDialog != null && couponDialog.isShowing())
        {
            couponDialog.onConfigurationChanged();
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
    public void onInitializedSession()
    {

    }

    @Override
    public void onCreatedSession()
    {
        Context context = ActivityManager.getInstance().getApplicationContext();
        boolean isNew = isNewVersion(context);

        if (isNew)
        {
            CouponLog.sendNewVersion("Coupon", VERSION, ConfigurationImpl.getInstance().getGameCode());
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
     * Returns true once per version change: a mismatch overwrites the stored version, so later
     * calls with the same constant return false.
     */
    boolean isNewVersion(Context context)
    {
        if (!CouponDataManager.getVersion(context).equals(VERSION))
        {
            CouponDataManager.setVersion(context, VERSION);
            return true;
        }

        return false;
    }

    /**
     * The same ten cookies are written for three host names, each in bare and dot-prefixed form,
     * six calls in all. Most values come from the configuration and the session. reference carries
     * the coupon URL itself, and couponVersion carries the SDK version.
     */
    private void setCouponCookie(Context context, String url)
    {
        SessionImpl session = SessionImpl.getInstance();
        Map<String, String>  cookies = new HashMap<>();
        cookies.put("marketType",      Configuration.getMarket());
        cookies.put("gameCode",        Configuration.getGameCode());
        cookies.put("gameToken",       session.getGameToken());
        cookies.put("channelingCode",  "100");
        cookies.put("userId",          session.getPlayerID());
        cookies.put("reference",       url);
        cookies.put("couponVersion",   Configuration.getSDKVersion());
        cookies.put("timeZone",        Utils.getTimeZone());
        // Written in Locale.toString form, for example en_US.
        cookies.put("NS_Lang",         Locale.getDefault().toString());
        cookies.put("NS_Region",       session.getRegion());

        CookieHelper.setCookies(context, "publisher-net.example",       cookies);
        CookieHelper.setCookies(context, ".publisher-net.example",      cookies);
        CookieHelper.setCookies(context, "publisher-com.example",       cookies);
        CookieHelper.setCookies(context, ".publisher-com.example",      cookies);
        CookieHelper.setCookies(context, "publisher-cn.example",        cookies);
        CookieHelper.setCookies(context, ".publisher-cn.example",       cookies);
    }

    /**
     * Maps a market name, ignoring case, to a three-digit code: googleplay gives 001, onestore
     * gives 003, and any other name also gives 001 because that is the starting value. value must
     * not be null, since equalsIgnoreCase is called on it.
     */
    private String convertMarketType(String value)
    {
        final String MARKET_GOOGLE_PLAY = "googleplay";
        final String MARKET_ONE_STORE   = "onestore";

        final String CODE_MARKET_GOOGLE_PLAY = "001";
        final String CODE_MARKET_ONE_STORE   = "003";

        String marketCode = CODE_MARKET_GOOGLE_PLAY;

        if (true == value.equalsIgnoreCase(MARKET_GOOGLE_PLAY))
        {
            marketCode = CODE_MARKET_GOOGLE_PLAY;
        }
        else if (true == value.equalsIgnoreCase(MARKET_ONE_STORE))
        {
            marketCode = CODE_MARKET_ONE_STORE;
        }

        return marketCode;
    }
}
