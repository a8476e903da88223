/*
 * Shows each UI kit once inside a single Robolectric test and prints what happens to standard
 * output, with no assertions. It builds the main activity and creates and signs in a session. It
 * then places the notice, coupon and common web view kits and sends each one its session events.
 * Next it shows and closes the kits one after another, settling the main looper between steps.
 * Each listener prints the kit label, and on open it also prints the page loaded in the newest
 * dialog. The run ends by showing a reward review dialog and printing its title, and the
 * NoticeServerStandIn is stopped in the finally block whatever the outcome.
 */
package com.zalvovan.uiview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.UIView;
import com.zalvovan.sknightsgb.MainActivity;
import com.zalvovan.uiview.gamereview.RewardReviewDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The SDK host's part for the UI kits, on the stand-in data (stubs/standin.json) and its notice
 * server. Run with: mvn -q test -Dtest=UIKitsExample
 */
@RunWith(RobolectricTestRunner.class)
public class UIKitsExample {
    /**
     * Builds a listener that puts the kit label in front of every printed event, so lines from
     * several kits can be told apart.
     */
    private static UIView.UIViewListener print(final String kit) {
        return new UIView.UIViewListener() {
            @Override
            public void onOpened() {
                // Takes the URL from the dialog Robolectric recorded most recently, so it relies
                // on the kit's own dialog being the latest one shown when onOpened fires.
                System.out.println(kit + ": opened " + url(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
            }

            @Override
            public void onClosed() {
                System.out.println(kit + ": closed");
            }

            @Override
            public void onFailed() {
                System.out.println(kit + ": failed");
            }

            @Override
            public void onRewarded() {
                System.out.println(kit + ": rewarded");
            }
        };
    }

    /**
     * Searches the view tree depth-first and returns the last URL loaded into the first WebView
     * found, as recorded by its Robolectric shadow. It returns null when the tree has no WebView.
     */
    private static String url(View view) {
        if (view instanceof WebView) return shadowOf((WebView) view).getLastLoadedUrl();
        // The instanceof test in the loop condition ends the loop at once for leaf views, so only
        // view groups are descended into.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String url = url(((ViewGroup) view).getChildAt(i));
            if (url != null) return url;
        }
        return null;
    }

    /**
     * Gives background work about half a second to finish: twenty rounds of a 25 ms sleep, each
     * followed by running everything queued on the main looper. Replies posted back to the main
     * thread from other threads are handled here.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void run() throws Exception {
        // Created before the try block so that the finally block can always stop it.
        NoticeServerStandIn server = new NoticeServerStandIn();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            Session.createSession(activity);
            Session.getInstance().signIn(new Session.SignInListener() {
                @Override
                public void onSignIn(Result result) {
                    System.out.println("session: signed in as " + Session.getInstance().getPlayerID());
                }
            });
            // Runs the sign-in callback that was posted to the main looper, so the player ID is
            // printed before any kit is used.
            ShadowLooper.idleMainLooper();

            Notice notice = Notice.getInstance();
            notice.setLocation(0, 0);
            Coupon.getInstance().setLocation(2, 0);
            CommonWebView.getInstance().setLocation(3, 0);
            // Both session events are delivered to each kit by hand, created before signed.
            for (com.zalvovan.plugin.IUIView kit : new com.zalvovan.plugin.IUIView[] { notice, Coupon.getInstance(), CommonWebView.getInstance() }) {
                kit.onCreatedSession();
                kit.onSignedSession();
            }
            settle();

            notice.show(Notice.INTRO, print("Notice intro"));
            settle();
            // The close deep link's scheme is "nm" followed by the configured game code. Sending
            // it closes the intro notice before the in-game notice is shown.
            notice.onDeepLink(Uri.parse("nm" + com.zalvovan.Configuration.getGameCode() + "://notice/close"));
            notice.show(Notice.INGAME, print("Notice in-game"));
            settle();
            notice.close();
            // The coupon and the common web view are closed right after being shown, with no
            // settling in between.
            Coupon.getInstance().show(Coupon.COUPON, print("Coupon"));
            Coupon.getInstance().close();
            CommonWebView.show("https://page.example/event", print("CommonWebView"));
            CommonWebView.getInstance().close();
            settle();

            GameReview.ReviewInformation info = new GameReview.ReviewInformation();
            // The doubled backslash puts a literal backslash-n into the string. RewardReviewDialog
            // renders it as a line break.
            info.rewardTitle = "Thank you!\\nHere is your reward";
            info.rewardDesc = "100 rubies are on their way.";
            info.buttonClose = "Close";
            info.locale = "en_US";
            RewardReviewDialog review = new RewardReviewDialog(activity, info);
            review.show();
            // Looks up the title view's id by name in the app's resources at runtime.
            int title = activity.getResources().getIdentifier("nm_gamereview_title", "id", activity.getPackageName());
            System.out.println("RewardReviewDialog: shows \"" + ((TextView) review.findViewById(title)).getText() + "\"");
            review.dismiss();
        } finally {
            server.stop();
        }
    }
}
