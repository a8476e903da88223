/*
 * Stand-in for Play Games' events (a game service, not rebuilt): the stand-in data's events, with
 * each account's increments kept in memory.
 */
package com.google.android.gms.games;

import com.google.android.gms.games.event.Event;
import com.google.android.gms.games.event.EventBuffer;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.StandInData;

public class EventsClient {
    private static final Map<String, Long> increments = new HashMap<String, Long>();
    private final String accountId;

    EventsClient(String accountId) {
        this.accountId = accountId;
    }

    public synchronized void increment(String eventId, int incrementAmount) {
        String key = accountId + "/" + eventId;
        increments.put(key, (increments.containsKey(key) ? increments.get(key) : 0L) + incrementAmount);
    }

    /**
     * forceReload is ignored here: each load rereads StandInData and adds this process's
     * increments, where Play Games may answer from its cache unless forced.
     */
    public synchronized Task<AnnotatedData<EventBuffer>> load(boolean forceReload) {
        JSONArray data = StandInData.read().optJSONArray("events");
        List<Event> events = new ArrayList<Event>();
        for (int i = 0; data != null && i < data.length(); i++) {
            JSONObject e = data.optJSONObject(i);
            Long added = increments.get(accountId + "/" + e.optString("id"));
            events.add(new Event(e.optString("id"), e.optString("name"), e.optString("description"),
                    e.optLong("value") + (added == null ? 0 : added)));
        }
        return Task.forResult(new AnnotatedData<EventBuffer>(new EventBuffer(events)));
    }
}
