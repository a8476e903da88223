/*
 * Stand-in for a Play Games event (a game service, not rebuilt).
 */
package com.google.android.gms.games.event;

/**
 * A class here; in Play Games, Event is an interface.
 */
public class Event {
    private final String eventId, name, description;
    private final long value;

    public Event(String eventId, String name, String description, long value) {
        this.eventId = eventId;
        this.name = name;
        this.description = description;
        this.value = value;
    }

    public String getEventId() {
        return eventId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public long getValue() {
        return value;
    }
}
