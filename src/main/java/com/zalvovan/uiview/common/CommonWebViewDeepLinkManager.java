/*
 * Builds and starts the common web view kit's deep links, borrowing the scheme and the launch step
 * from NoticeDeepLinkManager.
 */
package com.zalvovan.uiview.common;

import android.net.Uri;

import com.zalvovan.uiview.notice.NoticeDeepLinkManager;

public class CommonWebViewDeepLinkManager {
    /**
     * Gives nm<gameCode>://app.event.manager/inform?kit=commonwebview&uiviewstate=3, which tells the
     * game's event manager that the web view rewarded.
     */
    public static Uri getRewardedUri() {
        // Parameters are appended in order, so the query always reads kit first and uiviewstate
        // second.
        return new Uri.Builder().scheme(NoticeDeepLinkManager.getScheme()).authority("app.event.manager").path("inform")
                .appendQueryParameter("kit", "commonwebview").appendQueryParameter("uiviewstate", "3").build();
    }

    public static void startDeepLink(Uri uri) {
        NoticeDeepLinkManager.startDeepLink(uri);
    }
}
