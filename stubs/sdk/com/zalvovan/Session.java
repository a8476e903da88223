/*
 * Stand-in for the publisher SDK's session (a sign-in service, not rebuilt). Like its server, it
 * keeps in memory which channel account is bound to which player (the stand-in data's "bindings"
 * preset some), and the device's player id in the app's preferences. The device's channel accounts
 * are the data's "google", "facebook" and "everyZalvovan" users; other channels have none.
 */
package com.zalvovan;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.StandInData;

public class Session {
    public interface SignInListener {
        void onSignIn(Result result);
    }

    public interface ChannelSignInListener {
        void onChannelSignIn(Result result, String channel);
    }

    public interface ConnectToChannelListener {
        void onConnect(Result result, List<ChannelConnectOption> channelConnectOptionList);
    }

    public interface SelectChannelConnectOptionListener {
        void onSelect(Result result);
    }

    public interface DisconnectFromChannelListener {
        void onDisconnect(Result result);
    }

    public enum ChannelConnectOptionType { Cancel, LoadChannelConnectedPlayer, CreateChannelConnectedPlayer }

    public static class ChannelConnectOption {
        private final ChannelConnectOptionType type;
        private final String playerID;
        private final String channelName;
        private final String channelAccount;

        ChannelConnectOption(ChannelConnectOptionType type, String playerID, String channelName, String channelAccount) {
            this.type = type;
            this.playerID = playerID;
            this.channelName = channelName;
            this.channelAccount = channelAccount;
        }

        public ChannelConnectOptionType getType() {
            return type;
        }

        public String getPlayerID() {
            return playerID;
        }

        public String getChannelName() {
            return channelName;
        }
    }

    // channel + "/" + account -> player; a null value is an account unbound here.
    private static final Map<String, String> bindings = new HashMap<String, String>();
    private static final Map<String, String> remapped = new HashMap<String, String>();
    private static Session instance;
    private final SharedPreferences prefs;
    private ChannelSignInListener channelSignInListener;
    private String gameToken;
    private boolean optionsPending = false;

    private Session(Context context) {
        prefs = context.getSharedPreferences("zalvovan_session", Context.MODE_PRIVATE);
    }

    // Registers the activity with the SDK and starts its initialization.
    public static boolean createSession(Activity activity) {
        instance = new Session(activity.getApplicationContext());
        ActivityManager.getInstance().setActivity(activity);
        SessionImpl.getInstance().initialize();
        return true;
    }

    public static Session getInstance() {
        return instance;
    }

    // The device's account on a channel, or null.
    static String deviceAccount(String channel) {
        String user = channel.equals("GooglePlus") ? "google" : channel.equals("Facebook") ? "facebook"
                : channel.equals("EveryZalvovan") ? "everyZalvovan" : null;
        JSONObject account = user == null ? null : StandInData.read().optJSONObject(user);
        return account == null ? null : account.optString("id");
    }

    static synchronized String boundPlayer(String channel, String account) {
        String key = channel + "/" + account;
        if (bindings.containsKey(key)) return bindings.get(key);
        JSONArray preset = StandInData.read().optJSONArray("bindings");
        for (int i = 0; preset != null && i < preset.length(); i++) {
            JSONObject b = preset.optJSONObject(i);
            if (channel.equals(b.optString("channel")) && account.equals(b.optString("account"))) return b.optString("player");
        }
        return null;
    }

    private static synchronized void bind(String channel, String account, String player) {
        bindings.put(channel + "/" + account, player);
    }

    // The auth server stand-in stands for the same back end: once it maps an account to a player,
    // the account's next connection finds it bound to that player.
    public static synchronized void remap(String channel, String account, String player) {
        remapped.put(channel + "/" + account, player);
    }

    private static synchronized void applyRemapping(String channel, String account) {
        String player = remapped.remove(channel + "/" + account);
        if (player != null) bind(channel, account, player);
    }

    // The account this player has on the channel, or null.
    private static synchronized String accountOf(String channel, String player) {
        for (Map.Entry<String, String> e : bindings.entrySet()) {
            if (player.equals(e.getValue()) && e.getKey().startsWith(channel + "/")) return e.getKey().substring(channel.length() + 1);
        }
        JSONArray preset = StandInData.read().optJSONArray("bindings");
        for (int i = 0; preset != null && i < preset.length(); i++) {
            JSONObject b = preset.optJSONObject(i);
            if (channel.equals(b.optString("channel")) && player.equals(b.optString("player"))
                    && player.equals(boundPlayer(channel, b.optString("account")))) return b.optString("account");
        }
        return null;
    }

    private static String newPlayerID() {
        return "P-" + UUID.randomUUID().toString().substring(0, 8);
    }

    public void setChannelSignInListener(ChannelSignInListener listener) {
        channelSignInListener = listener;
    }

    // Signs the device's player in (a new one the first time), then reports each channel whose
    // device account is bound to that player.
    public void signIn(SignInListener listener) {
        if (optionsPending) {
            listener.onSignIn(new Result(327681, "a channel connect option has to be chosen"));
            return;
        }
        String player = getPlayerID();
        if (player == null) {
            player = newPlayerID();
            prefs.edit().putString("playerId", player).commit();
        }
        gameToken = UUID.randomUUID().toString();
        listener.onSignIn(new Result(0, "success"));
        for (String channel : Arrays.asList("GooglePlus", "Facebook", "EveryZalvovan")) {
            String account = deviceAccount(channel);
            if (account != null && player.equals(boundPlayer(channel, account)) && channelSignInListener != null) {
                channelSignInListener.onChannelSignIn(new Result(0, "success"), channel);
            }
        }
    }

    public void connectToChannel(String channelName, ConnectToChannelListener listener) {
        String account = deviceAccount(channelName);
        if (account == null) {
            listener.onConnect(new Result(131073, "no " + channelName + " account on this device"), null);
            return;
        }
        applyRemapping(channelName, account);
        String player = getPlayerID();
        String bound = boundPlayer(channelName, account);
        String mine = accountOf(channelName, player);
        List<ChannelConnectOption> options = new ArrayList<ChannelConnectOption>();
        options.add(new ChannelConnectOption(ChannelConnectOptionType.Cancel, player, channelName, account));
        if (bound == null && mine == null) {
            bind(channelName, account, player);
            listener.onConnect(new Result(0, "success"), null);
        } else if (player.equals(bound)) {
            listener.onConnect(new Result(0, "success"), null);
        } else if (bound != null) {
            options.add(new ChannelConnectOption(ChannelConnectOptionType.LoadChannelConnectedPlayer, bound, channelName, account));
            optionsPending = true;
            listener.onConnect(new Result(327682, "the channel account is used by another player"), options);
        } else {
            options.add(new ChannelConnectOption(ChannelConnectOptionType.CreateChannelConnectedPlayer, newPlayerID(), channelName, account));
            optionsPending = true;
            listener.onConnect(new Result(327683, "this player has another account on the channel"), options);
        }
    }

    // Cancel keeps the device's player; the other options bind the account to the option's player
    // and make that player the device's.
    public void selectChannelConnectOption(ChannelConnectOption option, SelectChannelConnectOptionListener listener) {
        optionsPending = false;
        if (option.getType() != ChannelConnectOptionType.Cancel) {
            if (boundPlayer(option.getChannelName(), option.channelAccount) == null) {
                bind(option.getChannelName(), option.channelAccount, option.getPlayerID());
            }
            prefs.edit().putString("playerId", option.getPlayerID()).commit();
            gameToken = UUID.randomUUID().toString();
        }
        listener.onSelect(new Result(0, "success"));
    }

    // Unbinds the device's account on the channel; fails when it is not bound.
    public void disconnectFromChannel(String channelName, DisconnectFromChannelListener listener) {
        String account = deviceAccount(channelName);
        if (account == null || boundPlayer(channelName, account) == null) {
            listener.onDisconnect(new Result(131074, "no " + channelName + " account is connected"));
            return;
        }
        bind(channelName, account, null);
        listener.onDisconnect(new Result(0, "success"));
    }

    public String getPlayerID() {
        return prefs.getString("playerId", null);
    }

    public String getGameToken() {
        return gameToken;
    }
}
