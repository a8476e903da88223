/*
 * Stand-in for Play Games' achievements (a game service, not rebuilt): keeps each account's
 * achievements in memory and logs every change under the tag AchievementsClient.
 */
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

public class AchievementsClient {
    /**
     * Unlike Play Games, which keeps achievement progress on its servers, these static maps hold
     * it only in process memory, shared by every client and lost when the process ends.
     */
    private static final Map<String, String> states = new HashMap<String, String>();
    private static final Map<String, Integer> steps = new HashMap<String, Integer>();
    private final String accountId;

    AchievementsClient(String accountId) {
        this.accountId = accountId;
    }

    private synchronized void change(String achievementId, String state, int newSteps) {
        String key = accountId + "/" + achievementId;
        if (state != null && !"unlocked".equals(states.get(key))) states.put(key, state);
        steps.put(key, newSteps);
        Log.i("AchievementsClient", key + ": " + (states.containsKey(key) ? states.get(key) : "hidden") + ", " + newSteps + " steps");
    }

    private int steps(String achievementId) {
        Integer n = steps.get(accountId + "/" + achievementId);
        return n == null ? 0 : n;
    }

    public void unlock(String achievementId) {
        change(achievementId, "unlocked", steps(achievementId));
    }

    public void reveal(String achievementId) {
        change(achievementId, "revealed", steps(achievementId));
    }

    public void increment(String achievementId, int numSteps) {
        change(achievementId, null, steps(achievementId) + numSteps);
    }

    // Steps never go down.
    public void setSteps(String achievementId, int numSteps) {
        change(achievementId, null, Math.max(steps(achievementId), numSteps));
    }

    public Task<Intent> getAchievementsIntent() {
        return Task.forResult(new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS"));
    }
}
