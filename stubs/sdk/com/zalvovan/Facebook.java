/*
 * Stand-in for the publisher SDK's Facebook channel (a sign-in service, not rebuilt): maps
 * Facebook ids to the players they are bound to in Session. Each request is logged under the tag
 * Facebook.
 */
package com.zalvovan;

import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Facebook {
    public interface RequestProfilesListener {
        void onReceived(Result result, Map<String, String> idMap);
    }

    public static void requestProfiles(List<String> facebookIds, RequestProfilesListener listener) {
        Log.i("Facebook", "requestProfiles " + facebookIds.size() + " ids");
        Map<String, String> idMap = new HashMap<String, String>();
        for (String id : facebookIds) {
            String player = Session.boundPlayer("Facebook", id);
            if (player != null) idMap.put(id, player);
        }
        listener.onReceived(new Result(0, "success"), idMap);
    }
}
