/*
 * Stand-in for the publisher SDK's Google channel (a sign-in service, not rebuilt). authenticate
 * signs the stand-in data's Google account in, which becomes GoogleSignIn's last signed-in account;
 * with no Google account in the data it fails with code 65539. The profiles are those of the
 * signed-in account and of its "friends" in the data, with the players bound to them in Session.
 */
package com.zalvovan;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.StandInData;

public class GooglePlus {
    public interface AuthenticateListener {
        void onAuthenticated(Result result);
    }

    public interface RequestMyProfileListener {
        void onReceived(Result result, GooglePlusProfile profile);
    }

    public interface RequestFriendsListener {
        void onReceived(Result result, List<GooglePlusProfile> toFriends, List<GooglePlusProfile> totoFriends);
    }

    public static class GooglePlusProfile {
        private final String playerID, googlePlusID, nickname, profileImageURL;

        public GooglePlusProfile(String playerID, String googlePlusID, String nickname, String profileImageURL) {
            this.playerID = playerID;
            this.googlePlusID = googlePlusID;
            this.nickname = nickname;
            this.profileImageURL = profileImageURL;
        }

        public String getPlayerID() {
            return playerID;
        }

        public String getGooglePlusID() {
            return googlePlusID;
        }

        public String getNickname() {
            return nickname;
        }

        public String getProfileImageURL() {
            return profileImageURL;
        }
    }

    private static boolean addPlusScope = false;

    public static void setAddPlusScope(boolean add) {
        addPlusScope = add;
    }

    private static GooglePlusProfile profile(JSONObject user) {
        String player = Session.boundPlayer("GooglePlus", user.optString("id"));
        return new GooglePlusProfile(player == null ? "" : player, user.optString("id"), user.optString("name"), user.optString("imageUrl"));
    }

    // The signed-in account, or null.
    private static JSONObject signedInUser() {
        JSONObject google = StandInData.read().optJSONObject("google");
        return google == null || GoogleSignIn.getLastSignedInAccount(null) == null ? null : google;
    }

    public static void requestMyProfile(RequestMyProfileListener listener) {
        JSONObject user = signedInUser();
        if (user == null) listener.onReceived(new Result(65540, "not signed in to Google"), null);
        else listener.onReceived(new Result(0, "success"), profile(user));
    }

    public static void requestFriends(RequestFriendsListener listener) {
        JSONObject user = signedInUser();
        if (user == null) {
            listener.onReceived(new Result(65540, "not signed in to Google"), null, null);
            return;
        }
        List<GooglePlusProfile> friends = new ArrayList<GooglePlusProfile>();
        JSONArray data = user.optJSONArray("friends");
        for (int i = 0; data != null && i < data.length(); i++) friends.add(profile(data.optJSONObject(i)));
        listener.onReceived(new Result(0, "success"), friends, new ArrayList<GooglePlusProfile>());
    }

    public static void authenticate(AuthenticateListener listener) {
        JSONObject google = StandInData.read().optJSONObject("google");
        if (google == null) {
            GoogleSignIn.signIn(null);
            listener.onAuthenticated(new Result(65539, "no Google account on this device"));
            return;
        }
        GoogleSignIn.signIn(new GoogleSignInAccount(google.optString("id")));
        listener.onAuthenticated(new Result(0, "success"));
    }
}
