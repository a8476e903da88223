/*
 * Stand-in for a Play Games leaderboard score (a game service, not rebuilt).
 */
package com.google.android.gms.games.leaderboard;

import android.net.Uri;

import com.google.android.gms.games.Player;

public class LeaderboardScore {
    private final Uri iconUri;
    private final Player holder;
    private final String displayName, displayRank, displayScore;
    private final long timestampMillis, rawScore;

    public LeaderboardScore(Uri iconUri, Player holder, String displayName, String displayRank,
            String displayScore, long timestampMillis, long rawScore) {
        this.iconUri = iconUri;
        this.holder = holder;
        this.displayName = displayName;
        this.displayRank = displayRank;
        this.displayScore = displayScore;
        this.timestampMillis = timestampMillis;
        this.rawScore = rawScore;
    }

    /**
     * Play Games' LeaderboardScore is an interface without this method; here it makes a copy with
     * only the display rank replaced.
     */
    public LeaderboardScore withRank(String rank) {
        return new LeaderboardScore(iconUri, holder, displayName, rank, displayScore, timestampMillis, rawScore);
    }

    public Uri getScoreHolderIconImageUri() {
        return iconUri;
    }

    public Player getScoreHolder() {
        return holder;
    }

    public String getScoreHolderDisplayName() {
        return displayName;
    }

    public String getDisplayRank() {
        return displayRank;
    }

    public String getDisplayScore() {
        return displayScore;
    }

    public long getTimestampMillis() {
        return timestampMillis;
    }

    public long getRawScore() {
        return rawScore;
    }
}
