/*
 * Stand-in for the publisher SDK's session status, in the order a session goes through them.
 */
package com.zalvovan.core;

public enum SessionStatus {
    NONE, INITIALIZING, INITIALIZED;

    // Negative while this status comes before the other.
    public int compare(SessionStatus other) {
        return ordinal() - other.ordinal();
    }
}
