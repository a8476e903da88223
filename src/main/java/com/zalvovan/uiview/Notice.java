/*
 * Shows a notice web dialog for the game session and decides whether the intro notice may open,
 * using a per-player skip counter, a per-day record and a cached notice count. Callers enter
 * through show() or a "/show" deep link; showNotice(int, ...) waits for session initialization by
 * queueing itself, applies the intro checks, then requestLastSequence() asks the "notification"
 * kit for service data keys. The kit's reply arrives in onReceived(), which stores the keys and
 * calls showNotice(config, listener) to build the list URL and open NoticeDialog on the UI thread.
 * Dismissing the dialog sends the same keys back as read, and a successful reply clears them. The
 * single instance carries isCalledNotice, the cached count fields and the saved listener and
 * configuration across these steps.
 */
package com.zalvovan.uiview;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.zalvovan.Result;
import com.zalvovan.UIView;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.core.SessionStatus;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.plugin.IDeepLink;
import com.zalvovan.plugin.ITransfer;
import com.zalvovan.plugin.IUIView;
import com.zalvovan.plugin.Transfer;
import com.zalvovan.uiview.notice.NoticeDataManager;
import com.zalvovan.uiview.notice.NoticeDeepLinkManager;
import com.zalvovan.uiview.notice.NoticeDialog;
import com.zalvovan.uiview.notice.NoticeLog;
import com.zalvovan.uiview.notice.NoticeNetwork;
import com.zalvovan.util.CookieHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Notice implements IUIView, ITransfer, IDeepLink {

    private static String TAG = Notice.class.getName();

    /**
     * Request codes put on outgoing transfer messages so that replies arriving in onReceived() can
     * be matched to the request that produced them; a reply carrying a different code is dropped.
     */
    private final int LAST_SEQUENCE = 20161219;
    private final int READ_NOTIFICATION = 20161220;

    public static final String VERSION = "1.4.0.4100.5";

    public static final String NOTIFICATION_NAME = "notice";

    /**
     * Location IDs assigned by setLocation(); both stay 0 until it runs. show() and the deep link
     * compare the caller's location against them, and only INTRO gets the skip, daily and count
     * checks.
     */
    public static int INTRO;
    public static int INGAME;

    private NoticeDialog noticeDialog;

    private static final int LOC_NOTICE_INTRO = 0;
    private static final int LOC_NOTICE_INGAME = 1;

    /**
     * Set when a show request is accepted. It is cleared on each early exit in showNotice, by a
     * /close deep link or through setIsCalledNotice(); while it is true, a fresh show() call fails
     * at once with onFailed().
     */
    private volatile boolean isCalledNotice = false;
    /**
     * Cached result of the last notice-count request. isInit becomes true only after a successful
     * parse; rtnCode -99 marks no usable answer, and showNotice accepts only 0 and -1.
     */
    boolean isInit = false;
    int rtnCode;
    int totalCount;

    /**
     * Configuration used by show(); a default one is built on first use if none was set.
     */
    private NoticeViewConfiguration configuration;
    /**
     * Listener and configuration kept between requestLastSequence() and the kit's reply, which
     * continues the flow through showNotice(config, listener); both are cleared on dismiss only
     * when the listener is non-null.
     */
    private UIView.UIViewListener savedUiViewListener;
    /**
     * Service data keys returned by the notification kit. They are appended to the list URL, later
     * reported as read, and set to null after a successful read reply.
     */
    private ArrayList<String> serviceDataKeyList;
    private NoticeViewConfiguration savedNoticeViewConfiguration;
    /**
     * Link taken from the close parameter of a /show deep link. It is stored once the dialog
     * opens, cleared when it closes, and launched when a /close deep link arrives.
     */
    private String closeDeepLink;

    private String KIT_NAME = NOTIFICATION_NAME;

    /**
     * Private so that the only instance is the one created lazily by NoticeHolder.
     */
    private Notice() {
        Log.i(TAG, "[Plug-in Version] Notice : " + VERSION);
    }

    /**
     * Adds the fixed offsets 0 and 1 to introID; for example, introID 100 gives INTRO 100 and
     * INGAME 101.
     */
    @Override
    public void setLocation(int introID, int ingameID) {
        INTRO = introID + LOC_NOTICE_INTRO;
        INGAME = introID + LOC_NOTICE_INGAME;
        com.zalvovan.Log.i(TAG, "Notice Intro: " + INTRO);
        com.zalvovan.Log.i(TAG, "Notice InGame: " + INGAME);
    }

    /**
     * Uses the shared configuration, building a default if setViewConfiguration() was never
     * called. It enters showNotice as a fresh call (isCallback false), so the duplicate-call guard
     * applies.
     */
    @Override
    public void show(int location, UIView.UIViewListener uiViewListener) {

        if ( configuration == null ) {
            this.configuration = new NoticeViewConfiguration.Builder().build();
        }

        showNotice(location, configuration, uiViewListener, false);
    }

    /**
     * Static so callers can set it before any show. It replaces the configuration on the single
     * instance, and show() then uses it for every later call.
     */
    public static void setViewConfiguration(NoticeViewConfiguration configuration) {
        String parameter = "Parameters\n" +
                "configuration : " + configuration;
        com.zalvovan.Log.APICalled("void Notice.setViewConfiguration()", parameter);
        com.zalvovan.Log.d(TAG, parameter);
        getInstance().configuration = configuration;
    }

    /**
     * Only dismisses a dialog that is showing. Dismissal runs the dismiss listener set in
     * showNotice, which reports read keys and calls onClosed().
     */
    @Override
    public void close() {
        if (noticeDialog != null && noticeDialog.isShowing()) {
            noticeDialog.dismiss();
        }
    }

    /**
     * Unlike close(), dismisses any existing dialog without checking isShowing().
     */
    @Override
    public void onDestroy() {
        if (noticeDialog != null) {
            noticeDialog.dismiss();
        }
    }

    /**
     * Forwards only to a visible dialog; the Configuration argument itself is not used.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        if (noticeDialog != null && noticeDialog.isShowing()) {
            noticeDialog.onConfigurationChanged();
        }
    }

    /**
     * Reports the plug-in version once per version change: isNewVersion() stores VERSION while it
     * compares, so later sessions with the same VERSION send nothing.
     */
    @Override
    public void onCreatedSession() {

        Context context = ActivityManager.getInstance().getApplicationContext();
        if (isNewVersion(context)) {
            String gameCode = ConfigurationImpl.getInstance().getGameCode();
            NoticeLog.sendNewVersion("Notice", VERSION, gameCode);
        }
    }

    /**
     * Drops the cached count so the intro path fetches it again until a new count request
     * succeeds.
     */
    @Override
    public void onInitializedSession() {
        isInit = false;
        totalCount = 0;
        rtnCode = -99;
    }

    /**
     * Each signed session raises the current player's stored skip count by one and then refreshes
     * the cached notice count. Example: with threshold 3, a stored count of 3 still skips the
     * intro notice; the next signed session makes it 4, and the intro can then show.
     */
    @Override
    public void onSignedSession() {

        Context context = ActivityManager.getInstance().getApplicationContext();
        long skipCount = NoticeDataManager.getSkipCount(context, SessionImpl.getInstance().getPlayerID());
        skipCount++;
        NoticeDataManager.setSkipCount(context, SessionImpl.getInstance().getPlayerID(), skipCount);

        requestNoticeCount(new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result res, String data) {

                // A failed request leaves isInit false, so the intro path asks the server again on
                // its own.
                if (res.isSuccess() == false) {
                    return;
                }

                try {
                    JSONObject json = new JSONObject(data);
                    // optInt gives 0 for a missing totalCount, and rtnCode falls back to -99, so a
                    // missing code counts as a failure.
                    totalCount = json.optInt("totalCount");
                    rtnCode = json.optInt("rtnCode", -99);
                    isInit = true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Statuses 3 and 4 push the player's skip count just past the threshold so the next intro
     * notice is not skipped. Statuses 1 and 2 reset and refresh the cached notice count.
     */
    @Override
    public void onUpdatedSession(int status) {

        if (status == 4 || status == 3) {
            // The threshold comes from the session's skipCount value; empty, unparsable or
            // negative values all fall back to 3.
            String skipCountStr = SessionImpl.getInstance().getUrl("skipCount");
            int skip_count = 3;
            if (TextUtils.isEmpty(skipCountStr) == false) {
                try {
                    skip_count = Integer.parseInt(skipCountStr);
                } catch (NumberFormatException exception) {
                    exception.printStackTrace();
                }

                if (skip_count < 0) {
                    skip_count = 3;
                }
            }

            Context context = ActivityManager.getInstance().getApplicationContext();
            long skipCount = NoticeDataManager.getSkipCount(context, SessionImpl.getInstance().getPlayerID());

            // Example: threshold 3 and stored count 1 gives 4, while stored count 7 gives 8. In
            // both cases the stored count ends above the threshold.
            if ( skipCount <= skip_count ) {
                skipCount = skip_count + 1;
            } else {
                skipCount++;
            }

            NoticeDataManager.setSkipCount(context, SessionImpl.getInstance().getPlayerID(), skipCount);

        } else if (status == 1 || status == 2) {

            // 멤버 변수 초기화
            isInit = false;

            // isInit was cleared just before this request, so a show in the meantime fetches its
            // own count instead of reading stale values.
            requestNoticeCount(new HttpAsyncTask.HttpAsyncTaskListener() {
                @Override
                public void onReceive(Result res, String data) {

                    if (res.isSuccess() == false) {
                        return;
                    }

                    try {
                        JSONObject json = new JSONObject(data);
                        totalCount = json.optInt("totalCount");
                        rtnCode = json.optInt("rtnCode", -99);
                        isInit = true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });
        }
    }

    /**
     * Dispatches on the URI path. /show opens the notice and reports its events through deep
     * links, and /close dismisses it and follows any stored close link. A null URI, an empty path
     * or any other path is only logged.
     */
    @Override
    public void onDeepLink(final Uri uri) {
        com.zalvovan.Log.d(TAG, "onDeepLink: " + uri);

        if (uri == null) {
            com.zalvovan.Log.w(TAG, "onDeepLink: uri is null");
            return;
        }

        String path = uri.getPath();
        if (TextUtils.isEmpty(path)) {
            com.zalvovan.Log.w(TAG, "path is null or empty.");
            return;
        }

        switch (path) {
            case "/show": {
                String location = uri.getQueryParameter("location");
                final String callback = uri.getQueryParameter("callback");
                final String closeLink = uri.getQueryParameter("close");
                String viewConfigurationQuery = uri.getQueryParameter("viewconfiguration");
                com.zalvovan.Log.d(TAG, "/show location: " + location + ", callback: " + callback + ", close: " + closeLink + ", viewconfiguration: " + viewConfigurationQuery);

                // A valid viewconfiguration JSON replaces the shared configuration for this call
                // and later show() calls. Invalid JSON is logged, and the previous configuration
                // stays.
                if (TextUtils.isEmpty(viewConfigurationQuery) == false) {
                    try {
                        JSONObject jsonObject = new JSONObject(viewConfigurationQuery);
                        NoticeViewConfiguration configuration = new NoticeViewConfiguration.Builder()
                                .setJSONObject(jsonObject)
                                .build();
                        setViewConfiguration(configuration);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    // parseInt also throws on a missing location, which the catch below reports as
                    // a wrong location.
                    int locationInt = Integer.parseInt(location);
                    if (locationInt == INTRO || locationInt == INGAME) {
                        // Each event sends the inform deep link with a status code (0 opened, 1
                        // closed, 2 failed, 3 rewarded). It also sends the same code to the
                        // caller's callback when one was given.
                        UIView.UIViewListener listener = new UIView.UIViewListener() {
                            @Override
                            public void onOpened() {
                                com.zalvovan.Log.d(TAG, "onDeepLink Notice Opened");
                                // The close link is held only while the dialog is open, so a
                                // /close that arrives after onClosed finds nothing to launch.
                                closeDeepLink = closeLink;

                                Uri callbackUri = NoticeDeepLinkManager.getInformUri("0");
                                NoticeDeepLinkManager.startDeepLink(callbackUri);

                                if (TextUtils.isEmpty(callback) == false) {
                                    callbackUri = NoticeDeepLinkManager.getCallbackUri(callback, "0");
                                    NoticeDeepLinkManager.startDeepLink(callbackUri);
                                }
                            }

                            @Override
                            public void onClosed() {
                                com.zalvovan.Log.d(TAG, "onDeepLink Notice Closed");
                                closeDeepLink = null;

                                Uri callbackUri = NoticeDeepLinkManager.getInformUri("1");
                                NoticeDeepLinkManager.startDeepLink(callbackUri);

                                if (TextUtils.isEmpty(callback) == false) {
                                    callbackUri = NoticeDeepLinkManager.getCallbackUri(callback, "1");
                                    NoticeDeepLinkManager.startDeepLink(callbackUri);
                                }
                            }

                            @Override
                            public void onFailed() {
                                com.zalvovan.Log.d(TAG, "onDeepLink Notice Failed");

                                Uri callbackUri = NoticeDeepLinkManager.getInformUri("2");
                                NoticeDeepLinkManager.startDeepLink(callbackUri);

                                if (TextUtils.isEmpty(callback) == false) {
                                    callbackUri = NoticeDeepLinkManager.getCallbackUri(callback, "2");
                                    NoticeDeepLinkManager.startDeepLink(callbackUri);
                                }
                            }

                            @Override
                            public void onRewarded() {
                                com.zalvovan.Log.d(TAG, "onDeepLink Notice Rewarded");

                                Uri callbackUri = NoticeDeepLinkManager.getInformUri("3");
                                NoticeDeepLinkManager.startDeepLink(callbackUri);

                                if (TextUtils.isEmpty(callback) == false) {
                                    callbackUri = NoticeDeepLinkManager.getCallbackUri(callback, "3");
                                    NoticeDeepLinkManager.startDeepLink(callbackUri);
                                }
                            }
                        };

                        show(locationInt, listener);
                    } else {
                        com.zalvovan.Log.w(TAG, "not defined location.");
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    com.zalvovan.Log.w(TAG, "wrong location.");
                }
            }
            break;
            case "/close": {
                // Read before close() so that the link is kept even though the /show listener's
                // onClosed sets the field to null once the dialog's dismiss listener runs.
                String closeDeepLinkUri = closeDeepLink;
                close();
                closeDeepLink = null;
                // Reset here so a new show is accepted without waiting for another path to clear
                // the flag.
                isCalledNotice = false;

                if (TextUtils.isEmpty(closeDeepLinkUri) == false) {
                    com.zalvovan.Log.d(TAG, "start close deeplink.");
                    NoticeDeepLinkManager.startDeepLink(Uri.parse(closeDeepLinkUri));
                }
            }
            break;
            default: {
                com.zalvovan.Log.w(TAG, "undefiend path.");
            }
        }
    }

    public String getCloseDeepLink() {
        return closeDeepLink;
    }

    /**
     * Lets code outside this class set or clear the duplicate-call guard used by showNotice.
     */
    public void setIsCalledNotice(boolean isCalledNotice) {
        this.isCalledNotice = isCalledNotice;
    }

    /**
     * Compares the stored version with VERSION and stores VERSION when they differ, so it returns
     * true once per change and false afterwards.
     */
    boolean isNewVersion(Context context) {

        // 현재 버전을 비교하기 위해 설정된 버전 정보를 가져옴.
        String localVersion = NoticeDataManager.getVersion(context);

        if (!localVersion.equals(VERSION)) {
            // 로컬에 저장된 버전과 현재 버전이 같지 않다면 새로운 버전으로 갱신 (true : 같지 않음, flase : 같음)
            NoticeDataManager.setVersion(context, VERSION);
            return true;
        }
        return false;
    }

    /**
     * Decides whether the dialog may open; isCallback is true only when the call is re-entered
     * from the session queue. Every path that stops before requestLastSequence() clears
     * isCalledNotice, except the duplicate-call rejection, which leaves the running call's flag
     * alone. The intro location adds the skip-count, shown-today and count checks, and any other
     * location goes straight to requestLastSequence().
     */
    private void showNotice(final int noticeLocation, final NoticeViewConfiguration configuration, final UIView.UIViewListener uiViewListener, boolean isCallback) {
        final SessionImpl sessionImpl = SessionImpl.getInstance();
        SessionStatus status = sessionImpl.getStatus();
        final Activity activity = ActivityManager.getInstance().getActivity();

        // 세션 초기화 대기 후 재호출되었으나 초기화되지 않은 경우 예외처리
        if (isCallback && status.compare(SessionStatus.INITIALIZED) < 0) {
            // A queued re-entry that still finds the session below INITIALIZED cannot proceed, so
            // it reports a failure on the UI thread instead of queueing again.
            com.zalvovan.Log.e(TAG, "Fail to get zalvovanS constants");
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (uiViewListener != null) {
                        uiViewListener.onFailed();
                    }
                }
            });
            isCalledNotice = false;
            return;
        }

        // onClose() 콜백 전에 showNoitce()가 호출된 경우 예외처리
        if (!isCallback && isCalledNotice) {
            // Queued re-entries skip this guard because the accepted call that queued them already
            // set the flag.
            com.zalvovan.Log.e(TAG, "Already API called : showNotice");
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (uiViewListener != null) {
                        uiViewListener.onFailed();
                    }
                }
            });
            return;
        }

        // showNotice() 호출로 변경.
        isCalledNotice = true;

        // With no session, the call is queued and initialization is started. While initializing,
        // the call is only queued, since initialization is already running. The queued Runnable
        // re-enters with isCallback true.
        if (SessionStatus.NONE == status) {

            com.zalvovan.Log.d(TAG, "session not initialized. waiting...");

            // 큐에 저장하고 세션 초기화 호출
            Runnable command = new Runnable() {
                @Override
                public void run() {
                    showNotice(noticeLocation, configuration, uiViewListener, true);
                }
            };
            sessionImpl.getQueue().add(command);

            sessionImpl.initialize();

            // 다음 logic을 수행하지 않도록 return
            return;

        } else if (SessionStatus.INITIALIZING == status) {

            com.zalvovan.Log.d(TAG, "session initialing.. waiting...");

            Runnable command = new Runnable() {
                @Override
                public void run() {
                    showNotice(noticeLocation, configuration, uiViewListener, true);
                }
            };
            sessionImpl.getQueue().add(command);

            // 다음 logic을 수행하지 않도록 return
            return;
        }

        if (noticeLocation == INTRO) {
            // Skip Count 정보 얻어오기
            String skipCountStr = SessionImpl.getInstance().getUrl("skipCount");
            // Same threshold rule as in onUpdatedSession: the default is 3, and negative or
            // unparsable values fall back to 3.
            int skip_count = 3;
            if (TextUtils.isEmpty(skipCountStr) == false) {
                try {
                    skip_count = Integer.parseInt(skipCountStr);
                } catch (NumberFormatException exception) {
                    exception.printStackTrace();
                }

                if (skip_count < 0) {
                    skip_count = 3;
                }
            }

            // Skip Count 정보 얻어오기
            Context context = ActivityManager.getInstance().getApplicationContext();
            long skipCount = NoticeDataManager.getSkipCount(context, SessionImpl.getInstance().getPlayerID());

            // Example: threshold 3 and stored count 2 skips the notice and reports onClosed, not
            // onFailed.
            if (skipCount <= skip_count) {
                com.zalvovan.Log.i(TAG, "skipped Notice. (" + skipCount + ")");
                if (uiViewListener != null) {
                    uiViewListener.onClosed();
                }
                isCalledNotice = false;
                return ;
            }

            String noticeUrl = SessionImpl.getInstance().getUrl("noticeUrl");
            // loadTransactions returns the day recorded for this notice URL. If it matches today's
            // yyyyMMdd string in the default locale, the notice stays hidden for the rest of the
            // day.
            String date = NoticeDataManager.loadTransactions(activity.getApplicationContext(), noticeUrl);
            String currentDate = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());

            if (date.equals(currentDate)) {
                com.zalvovan.Log.i(TAG, "Not Show Today");
                if (uiViewListener != null) {
                    uiViewListener.onClosed();
                }
                isCalledNotice = false;
                return;
            }

            // With a cached count, no network call is needed: an rtnCode other than 0 or -1 fails,
            // a total of 0 closes, and anything else continues. Without a cached count, the same
            // checks run on a fresh request's reply, and a network or JSON error also fails.
            if (isInit) {
                // 초기화 되었다면
                if ( rtnCode != 0 && -1 != rtnCode ) {
                    if (uiViewListener != null) {
                        uiViewListener.onFailed();
                    }
                    isCalledNotice = false;
                    return;
                }

                if (totalCount == 0) {
                    if (uiViewListener != null) {
                        uiViewListener.onClosed();
                    }
                    isCalledNotice = false;
                    return;
                }

                requestLastSequence(configuration, uiViewListener);

            } else {
                requestNoticeCount(new HttpAsyncTask.HttpAsyncTaskListener() {
                    @Override
                    public void onReceive(Result res, String data) {

                        if (res.isSuccess()) {
                            try {
                                JSONObject json = new JSONObject(data);
                                // These values are used only for this decision and are not written
                                // to the cached fields.
                                int receivedTotalCount = json.optInt("totalCount");
                                int receivedRtnCode = json.optInt("rtnCode", -99);

                                if ( receivedRtnCode != 0 && -1 != receivedRtnCode ) {
                                    if (uiViewListener != null) {
                                        uiViewListener.onFailed();
                                    }
                                    isCalledNotice = false;
                                    return;
                                }

                                if (receivedTotalCount == 0) {
                                    if (uiViewListener != null) {
                                        uiViewListener.onClosed();
                                    }
                                    isCalledNotice = false;
                                    return;
                                }

                                requestLastSequence(configuration, uiViewListener);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                if (uiViewListener != null) {
                                    uiViewListener.onFailed();
                                }
                                isCalledNotice = false;
                            }
                        } else {
                            com.zalvovan.Log.w(TAG, "Fail to get notice count : " + res.getMessage());
                            if (uiViewListener != null) {
                                uiViewListener.onFailed();
                            }
                            isCalledNotice = false;
                        }
                    }
                });
            }
        } else {
            // Non-intro locations skip all the checks.
            requestLastSequence(configuration, uiViewListener);
        }
    }

    /**
     * Appends the stored service data keys as one newSeqs query parameter. An empty URL, a URL
     * without a host, or no keys returns the URL unchanged. Empty keys are dropped, and the comma
     * flag puts separators only between written keys, so keys a, empty, b give url?newSeqs=a,b. If
     * every key is empty, the result ends with ?newSeqs= and nothing after it.
     */
    private String setNewSequences(final String url) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }

        String host = Uri.parse(url).getHost();
        if (TextUtils.isEmpty(host)) {
            return url;
        }

        // 리스트가 비어있다면, 전과 같은 방식으로 표시한다.
        if (serviceDataKeyList == null || serviceDataKeyList.size() == 0) {
            return url;
        }

        StringBuilder newUri = new StringBuilder();
        newUri.append(url);
        newUri.append("?newSeqs=");

        boolean comma = false;
        for (String serviceDataKey : serviceDataKeyList) {
            if (comma && !TextUtils.isEmpty(serviceDataKey)) {
                newUri.append(",");
            }

            if (TextUtils.isEmpty(serviceDataKey)) {
                continue;
            }

            newUri.append(serviceDataKey);
            comma = true;
        }

        return newUri.toString();
    }

    /**
     * Last step, reached from the kit's reply or from requestLastSequence() when the kit does not
     * answer normally. It builds the list URL from the session's noticeUrl, the game code and
     * /list, adds any keys, then creates and shows the dialog on the UI thread.
     */
    private void showNotice(final NoticeViewConfiguration configuration, final UIView.UIViewListener uiViewListener) {
        final SessionImpl sessionImpl = SessionImpl.getInstance();
        final Activity activity = ActivityManager.getInstance().getActivity();

            String url = sessionImpl.getUrl("noticeUrl")
                    + "/" + com.zalvovan.Configuration.getGameCode() + "/list";
            url = setNewSequences(url);
            com.zalvovan.Log.v(TAG, "url :" + url);

            final String listUrl = url;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int theme = com.zalvovan.Configuration.UIVIEW_DEFAULT_THEME;

                    final String webviewUrl = sessionImpl.getUrl("gameInfoUrl");

                    // The requested orientation is saved before any change so that the dismiss
                    // listener can restore it when rotation was enabled.
                    final int requestedOrientation = activity.getRequestedOrientation();
                    if (configuration.isUseRotation()) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    }

                    // noticeDialog is replaced on each show, so close() and
                    // onConfigurationChanged() act on the latest dialog. Promotion and common
                    // cookies are set before show() so the web content can use them.
                    noticeDialog = new NoticeDialog(activity, theme, listUrl, webviewUrl, configuration, uiViewListener);
                    Map<String, String> cookies = SessionImpl.getInstance().getCookieForPromotionView();
                    CookieHelper.setZalvovanCookies(activity, cookies);
                    Map<String, String> commonCookies = SessionImpl.getInstance().getCommonCookies();
                    CookieHelper.setZalvovanCookies(activity, commonCookies);
                    noticeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Reports the shown keys as read before calling onClosed; the saved
                            // listener and configuration are cleared only when a listener exists.
                            requestReadNotification();

                            if (configuration.isUseRotation()) {
                                activity.setRequestedOrientation(requestedOrientation);
                            }

                            if (uiViewListener != null) {
                                uiViewListener.onClosed();
                                savedUiViewListener = null;
                                savedNoticeViewConfiguration = null;
                            }
                        }
                    });
                    noticeDialog.show();
                }
            });
    }

    /**
     * Requests the notice count using the session's webviewUrl, the game code and the market; the
     * listener receives the raw JSON holding totalCount and rtnCode.
     */
    private void requestNoticeCount(HttpAsyncTask.HttpAsyncTaskListener listener) {
        String cmURL = SessionImpl.getInstance().getUrl("webviewUrl");
        String gameCode = com.zalvovan.Configuration.getGameCode();
        String market = com.zalvovan.Configuration.getMarket();
        NoticeNetwork.getNoticeCount(cmURL, gameCode, market, listener);
    }

    /**
     * Holder idiom: the instance is created when NoticeHolder is first initialized, which the JVM
     * does only once and under its class-initialization lock.
     */
    public static Notice getInstance() {
        return NoticeHolder.instance;
    }

    private static class NoticeHolder {
        static final Notice instance = new Notice();
    }

    @Override
    public String getKitName() {
        return KIT_NAME;
    }

    /**
     * Accepts only messages that have a sender, are addressed to this kit's name ignoring case,
     * and carry an action. The two notification actions are dispatched, and any other action is
     * logged.
     */
    @Override
    public void onReceived(Transfer.TransferMessage msg) {

        com.zalvovan.Log.v(TAG, "onReceived : " + msg);

        if (msg == null) {
            com.zalvovan.Log.e(TAG, "message is null");
            return;
        }

        if (TextUtils.isEmpty(msg.sender)) {
            com.zalvovan.Log.e(TAG, "sender is null or empty");
            return;
        }

        String receiver = msg.receiver;
        if (TextUtils.isEmpty(receiver)) {
            com.zalvovan.Log.e(TAG, "receiver is null or empty");
            return;
        } else if (receiver.equalsIgnoreCase(KIT_NAME) == false) {
            com.zalvovan.Log.e(TAG, "receiver is not " + KIT_NAME);
            return;
        }

        if (TextUtils.isEmpty(msg.action)) {
            com.zalvovan.Log.e(TAG, "action is null or empty");
            return;
        }

        switch (msg.action) {
            case NOTIFICATION_READ: {
                com.zalvovan.Log.v(TAG, "notification/read");
                parseNewNotificationRead(msg);
            }
            break;
            case NOTIFICATION_SERVICE_DATA_KEY_DETAILS: {
                com.zalvovan.Log.v(TAG, "notification/serviceDataKey/details");
                parseNotificationServiceDataKeyDetails(msg);
            }
            break;
            default:
                com.zalvovan.Log.e(TAG, "not impl");
                break;
        }
    }

    /**
     * Handles the kit's reply to requestLastSequence(). A reply with another request code is
     * dropped without showing anything. A failed result or missing data still opens the dialog
     * with whatever key list was there before, and a success stores the new list first.
     */
    private void parseNotificationServiceDataKeyDetails(Transfer.TransferMessage message) {

        if (message == null) {
            com.zalvovan.Log.e(TAG, "message is null");
            return;
        }

        if (LAST_SEQUENCE != message.requestCode) {
            com.zalvovan.Log.e(TAG, "requestCode not match");
            return;
        }

        int result = message.resultCode;
        if (result != 0) {
            com.zalvovan.Log.e(TAG, "result is not success " + result);
            showNotice(savedNoticeViewConfiguration, savedUiViewListener);
            return;
        }

        Bundle extras = message.resultData;
        if (extras == null) {
            com.zalvovan.Log.e(TAG, "extraData is null");
            showNotice(savedNoticeViewConfiguration, savedUiViewListener);
            return;
        }

        // getStringArrayList returns null when the key is absent, which setNewSequences and
        // requestReadNotification both treat as having no keys.
        serviceDataKeyList = extras.getStringArrayList(SERVICE_DATA_KEYS);
        com.zalvovan.Log.d(TAG, "serviceDataKeyList : " + serviceDataKeyList);

        showNotice(savedNoticeViewConfiguration, savedUiViewListener);
    }

    /**
     * Clears the key list once the kit confirms a read, so the next list URL carries no newSeqs
     * unless new keys arrive; a failed result keeps the list.
     */
    private void parseNewNotificationRead(Transfer.TransferMessage message) {

        if (message == null) {
            com.zalvovan.Log.e(TAG, "message is null");
            return;
        }

        if (READ_NOTIFICATION != message.requestCode) {
            com.zalvovan.Log.e(TAG, "requestCode not match");
            return;
        }

        int result = message.resultCode;
        if (result != 0) {
            com.zalvovan.Log.e(TAG, "result is not success " + result);
            return;
        }

        serviceDataKeyList = null;

        com.zalvovan.Log.d(TAG, "success read");
    }

    // region notificationApi call
    private final String NOTIFICATION_READ = "notification/read";
    /**
     * Action names and the bundle key shared by the request and reply sides of the exchange with
     * the notification kit.
     */
    private final String NOTIFICATION_SERVICE_DATA_KEY_DETAILS = "notification/serviceDataKey/details";
    private final String SERVICE_DATA_KEYS = "serviceDataKeys";
    /**
     * Saves the configuration and listener for the reply path, then asks the notification kit for
     * this service's data keys. Send result 0 waits for the reply in onReceived(). Results 1 to 3
     * log a missing kit and fall through to the default branch, and any other non-zero result also
     * opens the dialog at once without new keys.
     */
    private void requestLastSequence(NoticeViewConfiguration savedNoticeViewConfiguration, UIView.UIViewListener savedUiViewListener) {

        this.savedNoticeViewConfiguration = savedNoticeViewConfiguration;
        this.savedUiViewListener = savedUiViewListener;

        Transfer.TransferMessage message = new Transfer.TransferMessage();
        message.sender = KIT_NAME;
        message.receiver = "notification";
        message.action = NOTIFICATION_SERVICE_DATA_KEY_DETAILS;
        message.requestCode = LAST_SEQUENCE;

        Bundle requestBundle = new Bundle();
        requestBundle.putString("serviceCode", KIT_NAME);
        message.requestParams = requestBundle;

        int errorCode = Transfer.send(message);

        switch (errorCode) {
            case 0:
                break;
            case 1:
            case 2:
            case 3:
                com.zalvovan.Log.w(TAG, "notificationKit not exist");
            default:
                showNotice(savedNoticeViewConfiguration, savedUiViewListener);
                break;
        }
    }

    /**
     * Skips sending when there are no keys. Otherwise it sends the current list for the kit to
     * mark as read, and the reply is handled by parseNewNotificationRead().
     */
    private void requestReadNotification() {
        if ( serviceDataKeyList == null || serviceDataKeyList.size() == 0 ) {
            com.zalvovan.Log.v(TAG, "serviceDataKeyList is null or empty");
            return;
        }

        Transfer.TransferMessage message = new Transfer.TransferMessage();
        message.sender = KIT_NAME;
        message.receiver = "notification";
        message.action = NOTIFICATION_READ;
        message.requestCode = READ_NOTIFICATION;

        Bundle requestBundle = new Bundle();
        requestBundle.putString("serviceCode", KIT_NAME);
        requestBundle.putStringArrayList(SERVICE_DATA_KEYS, serviceDataKeyList);
        message.requestParams = requestBundle;

        Transfer.send(message);
    }
    // endregion

    @Override
    public void onStop() {

    }

    /**
     * The remaining lifecycle and result callbacks have empty bodies; the notice needs none of
     * them.
     */
    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }
}
