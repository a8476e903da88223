/*
 * Records a kit's new version in the Android info log, tagged CommonWebViewLog.
 */
package com.zalvovan.uiview.common;

import android.util.Log;

public class CommonWebViewLog {
    public static void sendNewVersion(String kitName, String version, String gameCode) {
        Log.i("CommonWebViewLog", "new version: kit=" + kitName + ", version=" + version + ", gameCode=" + gameCode);
    }
}
