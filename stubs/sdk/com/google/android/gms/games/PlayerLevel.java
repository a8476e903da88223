/*
 * Stand-in for a Play Games player level (a game service, not rebuilt).
 */
package com.google.android.gms.games;

public class PlayerLevel {
    private final int levelNumber;

    public PlayerLevel(int levelNumber) {
        this.levelNumber = levelNumber;
    }

    public int getLevelNumber() {
        return levelNumber;
    }
}
