/*
 * Working replacement for the publisher SDK's HTTP task: a real HTTP GET off the main thread. Its
 * listener gets a success Result and the body, or a failure Result, on the main thread.
 */
package com.zalvovan.network;

import android.os.AsyncTask;

import com.zalvovan.Result;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpAsyncTask extends AsyncTask<Void, Void, Object[]> {
    public interface HttpAsyncTaskListener {
        void onReceive(Result res, String data);
    }

    private final String url;
    private final HttpAsyncTaskListener listener;

    public HttpAsyncTask(String url, HttpAsyncTaskListener listener) {
        this.url = url;
        this.listener = listener;
    }

    @Override
    protected Object[] doInBackground(Void... unused) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                return new Object[] { new Result(status, "HTTP " + status), null };
            }
            try (InputStream in = conn.getInputStream()) {
                return new Object[] { new Result(0, "success"), new String(in.readAllBytes(), StandardCharsets.UTF_8) };
            }
        } catch (IOException e) {
            return new Object[] { new Result(-1, String.valueOf(e.getMessage())), null };
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    @Override
    protected void onPostExecute(Object[] result) {
        listener.onReceive((Result) result[0], (String) result[1]);
    }
}
