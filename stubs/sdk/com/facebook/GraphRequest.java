/*
 * Stand-in for Facebook's Graph API (a social service, not rebuilt): "me" and "/me/friends" answer
 * from the stand-in data's Facebook user and its "friends", honouring "limit"; a request without a
 * token or for another path gets an error response.
 */
package com.facebook;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.StandInData;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken token;
    private final String graphPath;
    private final Bundle params;
    private final Callback callback;

    /**
     * The HTTP method is ignored here, while the Facebook SDK sends the request with it.
     */
    public GraphRequest(AccessToken token, String graphPath, Bundle params, HttpMethod method, Callback callback) {
        this.token = token;
        this.graphPath = graphPath;
        this.params = params;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken token, final GraphJSONObjectCallback callback) {
        return new GraphRequest(token, "me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                callback.onCompleted(response.getJSONObject(), response);
            }
        });
    }

    private GraphResponse answer() throws JSONException {
        JSONObject user = StandInData.read().optJSONObject("facebook");
        if (token == null || user == null || !token.getUserId().equals(user.optString("id"))) {
            return new GraphResponse(null, new FacebookRequestError("An active access token must be used"));
        }
        if (graphPath.equals("me")) {
            return new GraphResponse(new JSONObject().put("id", user.optString("id")).put("name", user.optString("name")), null);
        }
        if (graphPath.equals("/me/friends")) {
            JSONArray friends = user.optJSONArray("friends");
            int limit = Integer.parseInt(params != null && params.getString("limit") != null ? params.getString("limit") : "25");
            JSONArray page = new JSONArray();
            for (int i = 0; friends != null && i < friends.length() && i < limit; i++) page.put(friends.get(i));
            return new GraphResponse(new JSONObject().put("data", page), null);
        }
        return new GraphResponse(null, new FacebookRequestError("Unknown path " + graphPath));
    }

    public void executeAsync() {
        try {
            // Unlike the Facebook SDK, which runs the request in the background and calls back
            // later, this calls the callback on the caller's thread before executeAsync returns.
            callback.onCompleted(answer());
        } catch (JSONException e) {
            callback.onCompleted(new GraphResponse(null, new FacebookRequestError(e.getMessage())));
        }
    }
}
