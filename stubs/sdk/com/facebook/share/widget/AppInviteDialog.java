/*
 * Stand-in for Facebook's app invite dialog (a social service, not rebuilt): it can show when there
 * is a Facebook user, and showing starts a VIEW intent for the app link.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.facebook.AccessToken;
import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog {
    public static boolean canShow() {
        return AccessToken.getCurrentAccessToken() != null;
    }

    public static void show(Activity activity, AppInviteContent content) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(content.getApplinkUrl())));
    }
}
