/*
 * Stand-in for Play Games' event buffer (a game service, not rebuilt).
 */
package com.google.android.gms.games.event;

import java.util.Iterator;
import java.util.List;

public class EventBuffer implements Iterable<Event> {
    private final List<Event> events;

    public EventBuffer(List<Event> events) {
        this.events = events;
    }

    public int getCount() {
        return events.size();
    }

    // Frees the buffer's data, so it holds nothing afterwards.
    public void release() {
        events.clear();
    }

    @Override
    public Iterator<Event> iterator() {
        return events.iterator();
    }
}
