/*
 * Stand-in for Play Games' old leaderboards API (a game service, not rebuilt): types only, named by
 * a deprecated private method.
 */
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.common.api.Status;

public interface Leaderboards {
    interface LoadPlayerScoreResult {
        Status getStatus();
    }
}
