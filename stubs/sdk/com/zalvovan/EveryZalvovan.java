/*
 * Stand-in for the publisher SDK's EveryZalvovan channel (a sign-in service, not rebuilt): the
 * profile and "friends" of the stand-in data's everyZalvovan user, with the players bound to them
 * in Session; a failure without one.
 */
package com.zalvovan;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.StandInData;

public class EveryZalvovan {
    public interface RequestMyProfileListener {
        void onReceived(Result result, EveryZalvovanProfile profile);
    }

    public interface RequestFriendsListener {
        void onReceived(Result result, List<EveryZalvovanProfile> toFriends, List<EveryZalvovanProfile> totoFriends);
    }

    public static class EveryZalvovanProfile {
        private final JSONObject user;
        private final String playerID;

        EveryZalvovanProfile(JSONObject user) {
            this.user = user;
            String player = Session.boundPlayer("EveryZalvovan", user.optString("id"));
            playerID = player == null ? "" : player;
        }

        public String getPlayerID() {
            return playerID;
        }

        public String getEveryZalvovanID() {
            return user.optString("id");
        }

        public String getNickname() {
            return user.optString("name");
        }

        public String getProfileImageURL() {
            return user.optString("imageUrl");
        }

        public String getProfileThumbnailImageURL() {
            return user.optString("thumbnailUrl");
        }
    }

    private static final Result NO_USER = new Result(131073, "no EveryZalvovan user on this device");

    public static void requestMyProfile(RequestMyProfileListener listener) {
        JSONObject user = StandInData.read().optJSONObject("everyZalvovan");
        if (user == null) listener.onReceived(NO_USER, null);
        else listener.onReceived(new Result(0, "success"), new EveryZalvovanProfile(user));
    }

    public static void requestFriends(RequestFriendsListener listener) {
        JSONObject user = StandInData.read().optJSONObject("everyZalvovan");
        if (user == null) {
            listener.onReceived(NO_USER, null, null);
            return;
        }
        List<EveryZalvovanProfile> friends = new ArrayList<EveryZalvovanProfile>();
        JSONArray data = user.optJSONArray("friends");
        for (int i = 0; data != null && i < data.length(); i++) friends.add(new EveryZalvovanProfile(data.optJSONObject(i)));
        listener.onReceived(new Result(0, "success"), friends, new ArrayList<EveryZalvovanProfile>());
    }
}
