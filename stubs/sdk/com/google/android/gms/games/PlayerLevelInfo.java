/*
 * Stand-in for a Play Games player's level information (a game service, not rebuilt).
 */
package com.google.android.gms.games;

public class PlayerLevelInfo {
    private final PlayerLevel currentLevel;
    private final long currentXpTotal;

    public PlayerLevelInfo(PlayerLevel currentLevel, long currentXpTotal) {
        this.currentLevel = currentLevel;
        this.currentXpTotal = currentXpTotal;
    }

    public PlayerLevel getCurrentLevel() {
        return currentLevel;
    }

    public long getCurrentXpTotal() {
        return currentXpTotal;
    }
}
