/*
 * Stand-in for the publisher SDK's session object: the same session as com.zalvovan.Session
 * (player id, game token), with the region, world and URL table of the stand-in data's "config"
 * and "urls". initialize() takes it from NONE through INITIALIZING to INITIALIZED on the main
 * thread, and then runs the queued Runnables.
 */
package com.zalvovan.core;

import android.os.Handler;
import android.os.Looper;

import com.zalvovan.Session;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;

import org.json.JSONObject;

import standin.StandInData;

public class SessionImpl {
    private static final SessionImpl instance = new SessionImpl();
    private final Queue<Runnable> queue = new LinkedList<Runnable>();
    private volatile SessionStatus status = SessionStatus.NONE;

    public static SessionImpl getInstance() {
        return instance;
    }

    public SessionStatus getStatus() {
        return status;
    }

    public Queue<Runnable> getQueue() {
        return queue;
    }

    public void initialize() {
        if (status != SessionStatus.NONE) return;
        status = SessionStatus.INITIALIZING;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                status = SessionStatus.INITIALIZED;
                Runnable command;
                while ((command = queue.poll()) != null) command.run();
            }
        });
    }

    private static String config(String name) {
        JSONObject config = StandInData.read().optJSONObject("config");
        return config == null ? "" : config.optString(name);
    }

    // "" when the URL table has no such key.
    public String getUrl(String key) {
        JSONObject urls = StandInData.read().optJSONObject("urls");
        return urls == null ? "" : urls.optString(key);
    }

    public String getPlayerID() {
        return Session.getInstance() == null ? null : Session.getInstance().getPlayerID();
    }

    public String getGameToken() {
        return Session.getInstance() == null ? null : Session.getInstance().getGameToken();
    }

    public String getRegion() {
        return config("region");
    }

    public String getWorld() {
        return config("world");
    }

    public Map<String, String> getCommonCookies() {
        Map<String, String> cookies = new HashMap<String, String>();
        cookies.put("gameCode", ConfigurationImpl.getInstance().getGameCode());
        cookies.put("playerId", getPlayerID());
        cookies.put("gameToken", getGameToken());
        cookies.put("region", getRegion());
        cookies.put("lang", Locale.getDefault().toString());
        return cookies;
    }

    public Map<String, String> getCookieForPromotionView() {
        Map<String, String> cookies = new HashMap<String, String>();
        cookies.put("promotionPlayerId", getPlayerID());
        cookies.put("promotionWorld", getWorld());
        return cookies;
    }
}
