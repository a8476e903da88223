/*
 * Stand-in for Facebook's Graph API response (a social service, not rebuilt): a JSON object or an
 * error.
 */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject object;
    private final FacebookRequestError error;

    GraphResponse(JSONObject object, FacebookRequestError error) {
        this.object = object;
        this.error = error;
    }

    public JSONObject getJSONObject() {
        return object;
    }

    public FacebookRequestError getError() {
        return error;
    }
}
