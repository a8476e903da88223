/*
 * Stand-in for Play Games' leaderboards (a game service, not rebuilt): keeps each account's best
 * score per leaderboard in memory; the other players on a board come from the stand-in data. Each
 * submission is logged under the tag LeaderboardsClient.
 */
package com.google.android.gms.games;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.StandInData;

public class LeaderboardsClient {
    public static class LeaderboardScores {
        private final LeaderboardScoreBuffer scores;

        LeaderboardScores(LeaderboardScoreBuffer scores) {
            this.scores = scores;
        }

        public LeaderboardScoreBuffer getScores() {
            return scores;
        }
    }

    /**
     * Best scores live only in this static map in process memory, keyed by account and
     * leaderboard, unlike Play Games, which keeps them on its servers.
     */
    private static final Map<String, long[]> best = new HashMap<String, long[]>(); // score, time
    private final String accountId;

    LeaderboardsClient(String accountId) {
        this.accountId = accountId;
    }

    public synchronized void submitScore(String leaderboardId, long score) {
        Log.i("LeaderboardsClient", "submitScore " + leaderboardId + " " + score + " for " + accountId);
        long[] current = best.get(accountId + "/" + leaderboardId);
        // A higher score always wins here, while a Play Games leaderboard can be set so that lower
        // scores rank first.
        if (current == null || score > current[0]) {
            best.put(accountId + "/" + leaderboardId, new long[] { score, System.currentTimeMillis() });
        }
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        return Task.forResult(new Intent("com.google.android.gms.games.SHOW_LEADERBOARDS"));
    }

    private static LeaderboardScore score(JSONObject player, long raw, long time, String rank) {
        Player holder = new Player(player.optString("id"), new PlayerLevelInfo(
                new PlayerLevel(player.optInt("level", 1)), player.optLong("xp")));
        return new LeaderboardScore(Uri.parse(player.optString("imageUrl")), holder, player.optString("name"),
                rank, Long.toString(raw), time, raw);
    }

    // This player's score, or null before any.
    private synchronized LeaderboardScore myScore(String leaderboardId, String rank) {
        long[] mine = best.get(accountId + "/" + leaderboardId);
        JSONObject me = StandInData.read().optJSONObject("google");
        return mine == null || me == null ? null : score(me, mine[0], mine[1], rank);
    }

    // The data's players and this player, best first, at most maxResults, ranked "1", "2"...
    public Task<AnnotatedData<LeaderboardScores>> loadTopScores(String leaderboardId, int timeSpan, int collection, int maxResults) {
        // timeSpan and collection are ignored here, where Play Games filters scores by them.
        List<LeaderboardScore> all = new ArrayList<LeaderboardScore>();
        JSONArray others = StandInData.read().optJSONArray("leaderboardPlayers");
        for (int i = 0; others != null && i < others.length(); i++) {
            all.add(score(others.optJSONObject(i), others.optJSONObject(i).optLong("score"), 0, ""));
        }
        LeaderboardScore mine = myScore(leaderboardId, "");
        if (mine != null) all.add(mine);
        Collections.sort(all, new Comparator<LeaderboardScore>() {
            @Override
            public int compare(LeaderboardScore a, LeaderboardScore b) {
                return Long.compare(b.getRawScore(), a.getRawScore());
            }
        });
        List<LeaderboardScore> top = new ArrayList<LeaderboardScore>();
        for (int i = 0; i < all.size() && i < maxResults; i++) {
            top.add(all.get(i).withRank(Integer.toString(i + 1)));
        }
        return Task.forResult(new AnnotatedData<LeaderboardScores>(new LeaderboardScores(new LeaderboardScoreBuffer(top))));
    }

    public Task<AnnotatedData<LeaderboardScore>> loadCurrentPlayerLeaderboardScore(String leaderboardId, int timeSpan, int collection) {
        return Task.forResult(new AnnotatedData<LeaderboardScore>(myScore(leaderboardId, "")));
    }
}
