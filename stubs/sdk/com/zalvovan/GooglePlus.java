/*
 * Stand-in for the publisher SDK's Google channel (a sign-in service, not rebuilt). authenticate
 * signs the stand-in data's Google account in, which becomes GoogleSignIn's last signed-in account;
 * with no Google account in the data it fails with code 65539.
 */
package com.zalvovan;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.json.JSONObject;

import standin.StandInData;

public class GooglePlus {
    public interface AuthenticateListener {
        void onAuthenticated(Result result);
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
