package com.zalvovan.uiview.notice;

import android.net.Uri;

import com.zalvovan.network.HttpAsyncTask;

public class NoticeNetwork {
    /**
     * Asks the notice server at cmURL how many notices the game has. The listener gets the body,
     * a JSON object with "totalCount" and "rtnCode".
     */
    public static void getNoticeCount(String cmURL, String gameCode, String market, HttpAsyncTask.HttpAsyncTaskListener listener) {
        String url = Uri.parse(cmURL).buildUpon().appendPath("notice").appendPath("count")
                .appendQueryParameter("gameCode", gameCode).appendQueryParameter("market", market).build().toString();
        new HttpAsyncTask(url, listener).execute();
    }
}
