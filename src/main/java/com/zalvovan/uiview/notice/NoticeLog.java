/*
 * Records the notice kit's new version in the Android info log.
 */
package com.zalvovan.uiview.notice;

import android.util.Log;

public class NoticeLog {
    public static void sendNewVersion(String kitName, String version, String gameCode) {
        Log.i("NoticeLog", "new version: kit=" + kitName + ", version=" + version + ", gameCode=" + gameCode);
    }
}
