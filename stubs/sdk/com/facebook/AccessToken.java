/*
 * Stand-in for Facebook's access token (a sign-in and social service, not rebuilt): the stand-in
 * data's Facebook user, or null without one.
 */
package com.facebook;

import org.json.JSONObject;

import standin.StandInData;

public class AccessToken {
    private final String userId;

    private AccessToken(String userId) {
        this.userId = userId;
    }

    public static AccessToken getCurrentAccessToken() {
        JSONObject user = StandInData.read().optJSONObject("facebook");
        return user == null ? null : new AccessToken(user.optString("id"));
    }

    public String getUserId() {
        return userId;
    }
}
