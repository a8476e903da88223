/*
 * Stand-in for a Play Games player (a game service, not rebuilt).
 */
package com.google.android.gms.games;

public class Player {
    private final String playerId;
    private final PlayerLevelInfo levelInfo;

    public Player(String playerId, PlayerLevelInfo levelInfo) {
        this.playerId = playerId;
        this.levelInfo = levelInfo;
    }

    public String getPlayerId() {
        return playerId;
    }

    public PlayerLevelInfo getLevelInfo() {
        return levelInfo;
    }
}
