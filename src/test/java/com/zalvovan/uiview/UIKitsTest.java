/*
 * Checks the notice, coupon, common web view and reward review kits under Robolectric. It compares
 * their listener events, loaded URLs, started intents, log lines, cookies and text layout against
 * expected values. Before each test, setUp takes a free local port as the base URL, loads
 * configuration through TestData and starts a NoticeServerStandIn. It also builds the activity,
 * signs in, records the player ID and clears the shared notice's init flag and cached fields.
 * Events keeps callbacks in arrival order so that whole sequences can be asserted. After server
 * round trips, waitFor pumps the main looper until enough events have arrived.
 */
package com.zalvovan.uiview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.UIView;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.core.SessionStatus;
import com.zalvovan.plugin.Transfer;
import com.zalvovan.sknightsgb.MainActivity;
import com.zalvovan.sknightsgb.TestData;
import com.zalvovan.uiview.common.CommonWebViewDialog;
import com.zalvovan.uiview.coupon.CouponDialog;
import com.zalvovan.uiview.gamereview.RewardReviewDialog;
import com.zalvovan.uiview.notice.NoticeDataManager;
import com.zalvovan.uiview.notice.NoticeDeepLinkManager;
import com.zalvovan.uiview.notice.NoticeDialog;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UIKitsTest {
    private MainActivity activity;
    private Context context;
    private NoticeServerStandIn server;
    private String base;
    private String player;
    /**
     * The same notice object serves every test, so setUp has to reset the fields the notice would
     * otherwise carry over from the previous test.
     */
    private final Notice notice = Notice.getInstance();
    private final Events events = new Events();

    /**
     * Appends one word per callback in arrival order, so tests can assert both which events fired
     * and their order.
     */
    static class Events implements UIView.UIViewListener {
        final List<String> seen = new ArrayList<String>();

        @Override
        public void onOpened() {
            seen.add("opened");
        }

        @Override
        public void onClosed() {
            seen.add("closed");
        }

        @Override
        public void onFailed() {
            seen.add("failed");
        }

        @Override
        public void onRewarded() {
            seen.add("rewarded");
        }
    }

    /**
     * Builds the TestData JSON using single quotes. The notices text goes inside the notices
     * array, and the urls text is appended raw after skipCount, so a non-empty urls value must
     * begin with a comma. Every URL is derived from base, so base must be set before this is
     * called. For example, data("", "") yields no notices and no couponUrl.
     */
    private void data(String notices, String urls) {
        TestData.use("{'config':{'gameCode':'gc','market':'google','region':'KR','world':'7'},"
                + "'networkExtensions':{'ext':'1'},'notices':[" + notices + "],"
                + "'urls':{'webviewUrl':'" + base + "','noticeUrl':'" + base + "/notice','gameInfoUrl':'" + base + "/info',"
                + "'skipCount':'2'" + urls + "}}");
    }

    @Before
    public void setUp() throws Exception {
        // Binding to port 0 makes the system choose a free port. The socket is closed at once and
        // only the port number is kept for base.
        try (ServerSocket free = new ServerSocket(0)) {
            base = "http://localhost:" + free.getLocalPort();
        }
        // The default data holds two notices, seq 1 and seq 2, plus a coupon URL.
        data("{'seq':1},{'seq':2}", ",'couponUrl':'" + "https://coupon.example/c'");
        server = new NoticeServerStandIn();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        context = activity.getApplicationContext();
        Session.createSession(activity);
        Session.getInstance().signIn(new Session.SignInListener() {
            @Override
            public void onSignIn(Result result) {
            }
        });
        ShadowLooper.idleMainLooper();
        player = Session.getInstance().getPlayerID();
        // The kits are one instance each for the whole process.
        notice.setLocation(10, 0);
        // Clearing the init flag, the cached configuration and the service data key list makes the
        // next show initialize again instead of reusing an earlier test's state.
        notice.isInit = false;
        ReflectionHelpers.setField(notice, "configuration", null);
        ReflectionHelpers.setField(notice, "serviceDataKeyList", null);
        // Clears recorded logs so that the logs helper returns only this test's entries.
        ShadowLog.clear();
    }

    @After
    public void tearDown() {
        // The host closes a notice left open, as the kit is one instance for the whole process.
        notice.close();
        server.stop();
        TestData.clear();
    }

    // Lets the notice server's answer come back.
    private void waitFor(int count) throws InterruptedException {
        // Polls at most 200 times with 25 ms sleeps, about five seconds, and stops once count
        // events are recorded. A timeout returns quietly, so the assertion that follows reports
        // any shortfall.
        for (int i = 0; i < 200 && events.seen.size() < count; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Expects the dialog to contain a WebView, because find returns null when it does not.
     */
    private static String loadedUrl(Dialog dialog) {
        return shadowOf(find(dialog.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private static Button button(Dialog dialog, String text) {
        List<View> found = new ArrayList<View>();
        // The double cast hands the list to findViewsWithText as the ArrayList it requires, and
        // found really is one at runtime. The first view whose text matches is taken, and get(0)
        // throws if nothing matches.
        dialog.getWindow().getDecorView().findViewsWithText((ArrayList<View>) (List<?>) found, text, View.FIND_VIEWS_WITH_TEXT);
        return (Button) found.get(0);
    }

    private String startedUri() {
        // Pops the next activity intent started by the application, so each call consumes one
        // intent. It returns null once none are left.
        Intent intent = shadowOf((Application) context).getNextStartedActivity();
        return intent == null ? null : intent.getDataString();
    }

    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<String>();
        // Keeps only the message text of each entry logged under the tag, in the order logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) messages.add(item.msg);
        return messages;
    }

    @Test
    public void theIntroNoticeFollowsTheSkipCountTheServerAndTheSession() throws Exception {
        // With a stored skip count of 2, the intro show reports closed at once and opens no
        // dialog. Raising the count to 3 below makes it open.
        NoticeDataManager.setSkipCount(context, player, 2);
        notice.show(Notice.INTRO, events);
        assertEquals(Arrays.asList("closed"), events.seen);

        NoticeDataManager.setSkipCount(context, player, 3);
        notice.show(Notice.INTRO, events);
        waitFor(3);
        assertEquals(Arrays.asList("closed", "opened"), events.seen);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof NoticeDialog);
        // The list page is noticeUrl followed by /gc/list, where gc is the game code from the
        // config.
        assertEquals(base + "/notice/gc/list", loadedUrl(dialog));
        notice.show(Notice.INTRO, events);
        // While the notice is open, every further show is refused and opens no second dialog.
        notice.show(Notice.INTRO, events);
        assertEquals(Arrays.asList("closed", "opened", "failed", "failed"), events.seen);
        assertEquals(dialog, ShadowDialog.getLatestDialog());
        notice.close();
        ShadowLooper.idleMainLooper();

        // notice.close() has already added a closed event at index 4. With no notices configured,
        // this show's result after the server round trip lands at index 5 as closed.
        data("", "");
        notice.show(Notice.INTRO, events);
        waitFor(6);
        assertEquals("closed", events.seen.get(5));

        // Marking the notice as initialized while setting a nonzero rtnCode makes show report
        // failed without opening anything.
        notice.isInit = true;
        notice.rtnCode = 5;
        notice.show(Notice.INTRO, events);
        assertEquals("failed", events.seen.get(6));

        // A session not yet initialized is initialized first, and then the notice shows.
        ReflectionHelpers.setField(SessionImpl.getInstance(), "status", SessionStatus.NONE);
        // Right after show the count is still seven, because the opened event is only delivered
        // once the main looper idles.
        notice.show(Notice.INGAME, events);
        assertEquals(7, events.seen.size());
        ShadowLooper.idleMainLooper();
        assertEquals("opened", events.seen.get(7));
    }

    @Test
    public void aNoticeClosedByItsCloseButtonOpensAgain() {
        notice.show(Notice.INGAME, events);
        ShadowLooper.idleMainLooper();
        // Finds the dialog's Close button by its text and clicks it.
        button(ShadowDialog.getLatestDialog(), "Close").performClick();
        ShadowLooper.idleMainLooper();
        notice.show(Notice.INGAME, events);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("opened", "closed", "opened"), events.seen);
    }

    @Test
    public void notTodaySkipsTheCouponAndTheIntroNotice() throws Exception {
        // Location 0 opens the coupon. After "Not today", the next show reports closed and opens
        // no dialog.
        Coupon.getInstance().show(0, events);
        button(ShadowDialog.getLatestDialog(), "Not today").performClick();
        ShadowLooper.idleMainLooper();
        Coupon.getInstance().show(0, events);
        assertEquals(Arrays.asList("opened", "closed", "closed"), events.seen);

        NoticeDataManager.setSkipCount(context, player, 3);
        notice.show(Notice.INTRO, events);
        // The three coupon events plus the intro's opened event make four.
        waitFor(4);
        Dialog dialog = ShadowDialog.getLatestDialog();
        button(dialog, "Not today").performClick();
        ShadowLooper.idleMainLooper();
        notice.show(Notice.INTRO, events);
        // After "Not today" on the intro notice, the next intro show reports closed, and the
        // latest dialog is still the same one.
        assertEquals(Arrays.asList("opened", "closed", "closed", "opened", "closed", "closed"), events.seen);
        assertEquals(dialog, ShadowDialog.getLatestDialog());
    }

    // The notification kit's reply to the notice's last-sequence request.
    private static Transfer.TransferMessage keyDetailsReply() {
        Transfer.TransferMessage reply = new Transfer.TransferMessage();
        reply.sender = "notification";
        reply.receiver = "notice";
        reply.action = "notification/serviceDataKey/details";
        reply.requestCode = 20161219;
        return reply;
    }

    @Test
    public void inGameDeepLinksShowInformCloseAndCarryTheNewSequences() {
        // The show deep link carries location 11, a callback URI, a close URI and a view
        // configuration JSON. Each value is URL-encoded so it survives as a single query
        // parameter.
        notice.onDeepLink(Uri.parse("nmgc://notice/show?location=11&callback=" + Uri.encode("mygame://cb")
                + "&close=" + Uri.encode("mygame://closed") + "&viewconfiguration=" + Uri.encode("{\"useRotation\":false}")));
        ShadowLooper.idleMainLooper();
        assertEquals(base + "/notice/gc/list", loadedUrl(ShadowDialog.getLatestDialog()));
        // Opening sends an inform link with uiviewstate=0 to the app's own scheme, which
        // Robolectric logs under ActivityManager as onNewIntent. It also starts the callback URI
        // with kit and state appended.
        assertTrue(logs("ActivityManager").contains("onNewIntent nmgc://app.event.manager/inform?kit=notice&uiviewstate=0"));
        assertEquals("mygame://cb?kit=notice&uiviewstate=0", startedUri());
        assertEquals("mygame://closed", notice.getCloseDeepLink());

        // The notification kit's reply to the last-sequence request lists the new notices.
        Transfer.TransferMessage reply = keyDetailsReply();
        reply.resultData = new Bundle();
        // Keys 11 and 12 in the reply make the notice reload its list with newSeqs=11,12, joined
        // by a comma.
        reply.resultData.putStringArrayList("serviceDataKeys", new ArrayList<String>(Arrays.asList("11", "12")));
        notice.onReceived(reply);
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(base + "/notice/gc/list?newSeqs=11,12", loadedUrl(dialog));
        // Throws away the intent started during the reload, so the assertions below see only the
        // intents started by the close.
        startedUri();

        notice.onDeepLink(Uri.parse("nmgc://notice/close"));
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        // Closing logs a notification/read transfer as the last Transfer entry. It then starts the
        // callback with uiviewstate=1, and after that the close deep link, in that order.
        assertTrue(logs("Transfer").get(logs("Transfer").size() - 1).contains("action=notification/read"));
        assertEquals("mygame://cb?kit=notice&uiviewstate=1", startedUri());
        assertEquals("mygame://closed", startedUri());
    }

    @Test
    public void aFailedReplyToTheLastSequenceRequestStillShowsTheNotice() {
        Transfer.TransferMessage reply = keyDetailsReply();
        // A failed result, then a success without result data.
        for (int result : new int[] { 1, 0 }) {
            // The notice is waiting for the notification kit's reply, as after its request.
            notice.setIsCalledNotice(true);
            // The listener and view configuration are placed through reflection, where the notice
            // keeps them while it waits for the reply.
            ReflectionHelpers.setField(notice, "savedUiViewListener", events);
            ReflectionHelpers.setField(notice, "savedNoticeViewConfiguration", new NoticeViewConfiguration.Builder().build());
            reply.resultCode = result;
            notice.onReceived(reply);
            ShadowLooper.idleMainLooper();
            // Both a failed reply (resultCode 1) and a successful reply without resultData load
            // the plain list URL without newSeqs.
            assertEquals(base + "/notice/gc/list", loadedUrl(ShadowDialog.getLatestDialog()));
            notice.close();
            ShadowLooper.idleMainLooper();
        }
        assertEquals(Arrays.asList("opened", "closed", "opened", "closed"), events.seen);
    }

    @Test
    public void anUpdatedSessionRaisesTheSkipCountOrAsksForTheCountAgain() throws Exception {
        // Values 3 and then 4 are stored as the skip count. The value 1 below is not stored, and
        // the notice instead initializes again from the server, which the loop waits for through
        // isInit. With the default data of two notices it ends with totalCount 2 and rtnCode 0.
        notice.onUpdatedSession(3);
        assertEquals(3, NoticeDataManager.getSkipCount(context, player));
        notice.onUpdatedSession(4);
        assertEquals(4, NoticeDataManager.getSkipCount(context, player));

        notice.onUpdatedSession(1);
        for (int i = 0; i < 200 && !notice.isInit; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(2, notice.totalCount);
        assertEquals(0, notice.rtnCode);
    }

    @Test
    public void aCouponNeedsItsUrlSetsItsCookiesAndReportsItsDialog() {
        // Without a couponUrl, show reports failed and opens no dialog.
        data("", "");
        Coupon.getInstance().show(0, events);
        assertEquals(Arrays.asList("failed"), events.seen);

        data("", ",'couponUrl':'https://coupon.example/c'");
        Coupon.getInstance().show(0, events);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CouponDialog);
        assertEquals("https://coupon.example/c", loadedUrl(dialog));
        // Opening the coupon sets cookies that carry the game code, the player as userId and the
        // coupon URL as reference. A second domain gets a playerId cookie.
        String cookies = CookieManager.getInstance().getCookie("https://publisher-net.example");
        assertTrue(cookies, cookies.contains("gameCode=gc") && cookies.contains("userId=" + player) && cookies.contains("reference=https://coupon.example/c"));
        assertTrue(CookieManager.getInstance().getCookie("https://publisher-cn.example").contains("playerId=" + player));
        button(dialog, "Close").performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("failed", "opened", "closed"), events.seen);
    }

    @Test
    public void commonWebViewShowsItsPageAsConfiguredAndNotTodaySkipsIt() {
        // With this controller bar configuration the dialog shows a Refresh button, as checked
        // below.
        CommonWebViewConfiguration configuration = new CommonWebViewConfiguration.Builder().setUseNotShowToday(true)
                .setUseControllerBar(true).setControllerBarConfiguration(new CommonWebViewConfiguration.ControllerBarConfiguration(false, false, true, false, false))
                .build();
        CommonWebView.show("https://page.example/a", configuration, events);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CommonWebViewDialog);
        assertEquals("https://page.example/a", loadedUrl(dialog));
        assertTrue(button(dialog, "Refresh").isShown());
        button(dialog, "Not today").performClick();
        ShadowLooper.idleMainLooper();
        CommonWebView.show("https://page.example/a", configuration, events);
        assertEquals(Arrays.asList("opened", "closed", "closed"), events.seen);
        assertEquals(dialog, ShadowDialog.getLatestDialog());

        // Showing by location fails for this kit. A page opens only through show with a URL, or
        // through the commonwebview deep link's url parameter as in the next line.
        CommonWebView.getInstance().show(0, events);
        assertEquals("failed", events.seen.get(3));
        CommonWebView.getInstance().onDeepLink(Uri.parse("nmgc://commonwebview?url=" + Uri.encode("https://page.example/b")));
        assertEquals("https://page.example/b", loadedUrl(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void noticeDeepLinksAreBuiltAndRouted() {
        String purchase = NoticeDeepLinkManager.getPurchaseUri("t1", "p1").toString();
        // The purchase link uses the scheme "nmiap" plus the game code. It carries store type,
        // game code, product, player, tracking ID, pMode WV, an encoded callback path, the network
        // extension ext=1 and the world ID.
        assertEquals("nmiapgc://purchase?storeType=google&gameCode=gc&productCode=p1&playerId=" + player
                + "&trackingId=t1&pMode=WV&callbackUri=app.event.manager%2Fpurchase&ext=1&worldId=7", purchase);
        assertEquals("nmgc://app.event.manager/inform?kit=notice&uiviewstate=2", NoticeDeepLinkManager.getInformUri("2").toString());
        // Kit and state are appended after any query parameters the callback already has.
        assertEquals("mygame://cb?x=1&kit=notice&uiviewstate=2", NoticeDeepLinkManager.getCallbackUri("mygame://cb?x=1", "2").toString());
        // The close deep link is added as an encoded close parameter.
        assertEquals("https://a.example/b?close=nmgc%3A%2F%2Fnotice%2Fclose", NoticeDeepLinkManager.appendCloseUri("https://a.example/b").toString());

        // A link to the app's own scheme is delivered as a new intent, which is logged, and starts
        // no activity. Any other URI is started as an activity.
        NoticeDeepLinkManager.startDeepLink(Uri.parse("nmgc://app.event.manager/x"));
        assertEquals(Arrays.asList("onNewIntent nmgc://app.event.manager/x"), logs("ActivityManager"));
        assertNull(startedUri());
        NoticeDeepLinkManager.startDeepLink(Uri.parse("https://a.example/"));
        assertEquals("https://a.example/", startedUri());
    }

    private RewardReviewDialog review(String title, String description, String button, String locale) {
        GameReview.ReviewInformation info = new GameReview.ReviewInformation();
        info.rewardTitle = title;
        info.rewardDesc = description;
        info.buttonClose = button;
        info.locale = locale;
        RewardReviewDialog dialog = new RewardReviewDialog(activity, info);
        dialog.show();
        return dialog;
    }

    private static TextView view(Dialog dialog, String name) {
        return (TextView) dialog.findViewById(dialog.getContext().getResources().getIdentifier(name, "id", dialog.getContext().getPackageName()));
    }

    @Test
    public void theRewardReviewSizesItsTextsAlignsArabicRightAndCloses() {
        // Density converts the expected sizes from dp into the pixel values that getTextSize
        // returns.
        float dp = activity.getResources().getDisplayMetrics().density;
        // Short English texts get sizes of 28, 18 and 21 dp, and the ask view stays hidden. The
        // title has no right margin, and the confirm button dismisses the dialog.
        RewardReviewDialog dialog = review("Thanks!\\nA reward", "Here it is", "Close", "en_US");
        assertEquals("Thanks!" + System.getProperty("line.separator") + "A reward", view(dialog, "nm_gamereview_title").getText().toString());
        assertEquals(28 * dp, view(dialog, "nm_gamereview_title").getTextSize(), 0.01);
        assertEquals(18 * dp, view(dialog, "nm_gamereview_description").getTextSize(), 0.01);
        assertEquals(21 * dp, view(dialog, "nm_gamereview_confirm").getTextSize(), 0.01);
        assertEquals(View.GONE, dialog.findViewById(activity.getResources().getIdentifier("nm_gamereview_ask", "id", activity.getPackageName())).getVisibility());
        assertEquals(0, ((RelativeLayout.LayoutParams) view(dialog, "nm_gamereview_title").getLayoutParams()).rightMargin);
        view(dialog, "nm_gamereview_confirm").performClick();
        assertFalse(dialog.isShowing());

        StringBuilder wide = new StringBuilder();
        for (int i = 0; i < 200; i++) wide.append("wide ");
        // Lines end at a literal backslash-n or a real newline.
        dialog = review("a\\nb\nc", "1\\n2\\n3\\n4", "Close\\nnow", "ar_SA");
        assertEquals(18 * dp, view(dialog, "nm_gamereview_title").getTextSize(), 0.01);
        assertEquals(12 * dp, view(dialog, "nm_gamereview_description").getTextSize(), 0.01);
        assertEquals(18 * dp, view(dialog, "nm_gamereview_confirm").getTextSize(), 0.01);
        TextView title = view(dialog, "nm_gamereview_title");
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) title.getLayoutParams();
        assertEquals((int) (20 * dp), params.rightMargin);
        assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.ALIGN_PARENT_RIGHT]);
        assertEquals(Gravity.BOTTOM | Gravity.RIGHT, title.getGravity());
        assertEquals(Gravity.RIGHT, view(dialog, "nm_gamereview_description").getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);

        // A long one-line title is shrunk below 28 dp. An empty button text falls back to "OK",
        // and a null locale is accepted.
        dialog = review(wide.toString(), "", "", null);
        assertTrue(view(dialog, "nm_gamereview_title").getTextSize() < 28 * dp);
        assertEquals("OK", view(dialog, "nm_gamereview_confirm").getText().toString());
    }

    @Test
    public void eachKitLogsItsVersionOncePerVersion() {
        // Each kit's onCreatedSession is called twice, yet each kit logs only one version line.
        for (int i = 0; i < 2; i++) {
            notice.onCreatedSession();
            Coupon.getInstance().onCreatedSession();
            CommonWebView.getInstance().onCreatedSession();
        }
        assertEquals(Arrays.asList("new version: kit=Notice, version=" + Notice.VERSION + ", gameCode=gc"), logs("NoticeLog"));
        assertEquals(1, logs("CouponLog").size());
        assertEquals(1, logs("CommonWebViewLog").size());
    }
}
