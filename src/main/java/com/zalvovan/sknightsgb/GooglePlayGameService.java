/*
 * Wraps the Play Games clients in a process-wide singleton, reached through static forwarding
 * methods. Every operation fetches a fresh client for the last signed-in account and does nothing
 * when no account is signed in. Asynchronous loads report back by flattening their results into
 * string lists passed to MainActivity.PushSystemMessageManyValue, with the item count as the key.
 * The shared state is the cached player score, a pending score increment and a flag that keeps one
 * current-score load in flight. ReportLeaderboardAddScore, GetCurrentLeaderboardScore and
 * ReportLeaderboard cooperate through that state.
 */
package com.zalvovan.sknightsgb;

import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.EventsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.games.event.Event;
import com.google.android.gms.games.event.EventBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.zalvovan.GooglePlus;

import java.util.ArrayList;
import java.util.Iterator;

public class GooglePlayGameService {

    private final String TAG = "GooglePlayGameService";
    /**
     * Every leaderboard submit and load in this class targets this single id.
     */
    private final String LEADERBOARD_ID = "CgkIqdaq9akZEAIQFA";

    private static GooglePlayGameService s_Instance;
    /**
     * Reads MainActivity's static field on each call, so clients and started screens use whichever
     * activity is current.
     */
    private MainActivity GetMainActivity()   {   return MainActivity.sMainActivity;   }

    /**
     * Last known raw leaderboard score for this player. 0 means not yet known, which makes
     * ReportLeaderboardAddScore load it first.
     */
    private long m_Score = 0;
    /**
     * Score additions accumulated while the current score is unknown; they are added to the loaded
     * score and cleared by ReportLeaderboard.
     */
    private long m_AddScore = 0;
    private String m_PlayerID = null;
    private String m_PlusID = null;
    private boolean m_WaitLoadLeaderboard = false;

    private GooglePlayGameService() {
    }

    /**
     * Lazily created on first call; synchronized so concurrent first calls share one instance.
     */
    public synchronized static GooglePlayGameService getInstance() {
        if (s_Instance == null) {
            s_Instance = new GooglePlayGameService();
        }
        return s_Instance;
    }

    /**
     * Each static method from here on forwards to the same-named instance method of the singleton.
     */
    public static void Initialize() {
        GooglePlayGameService.getInstance().initialize();
    }

    public static GoogleSignInAccount GetSignInAccount() {
        return GooglePlayGameService.getInstance().getSignInAccount();
    }

    public static boolean IsSignIn() {
        return GooglePlayGameService.getInstance().isSignedIn();
    }

    public static AchievementsClient GetAchievementClient() {
        return GooglePlayGameService.getInstance().getAchievementsClient();
    }
    public static LeaderboardsClient GetLeaderboardsClient() {
        return GooglePlayGameService.getInstance().getLeaderboardClient();
    }
    public static EventsClient GetEventsClient() {
        return GooglePlayGameService.getInstance().getEventClient();
    }
    public static PlayersClient GetPlayersClient() {
        return GooglePlayGameService.getInstance().getPlayersClient();
    }

    public static String GetPlayerID() {
        return GooglePlayGameService.getInstance().getPlayerID();
    }

    public static String GetIdToken() {
        return GooglePlayGameService.getInstance().getIdToken();
    }

    public static String GetPlusID() {
        return GooglePlayGameService.getInstance().getPlusID();
    }

    public static void SetProfile(GooglePlus.GooglePlusProfile profile) {
        GooglePlayGameService.getInstance().setProfile(profile);
    }

    public boolean isSignedIn() {
        return getSignInAccount() != null;
    }

    /**
     * Clears the profile ids and the load flag; the cached score and the pending increment are
     * kept.
     */
    public void initialize() {
        m_PlayerID = null;
        m_PlusID = null;
        m_WaitLoadLeaderboard = false;
    }

    public String getIdToken() {
        GoogleSignInAccount account = getSignInAccount();
        if (account != null) {
            return account.getIdToken();
        }
        return null;
    }

    public String getPlayerID() {
        return m_PlayerID;
    }
    
    public String getPlusID() {
        return m_PlusID;
    }

    /**
     * Returns null when no account is signed in, which each client getter below turns into a null
     * client.
     */
    public GoogleSignInAccount getSignInAccount() {
        return GoogleSignIn.getLastSignedInAccount(GetMainActivity());
    }

    public AchievementsClient getAchievementsClient() {
        GoogleSignInAccount acc = getSignInAccount();
        if (acc != null) {
            return Games.getAchievementsClient(GetMainActivity(), acc);
        }
        return null;
    }

    public LeaderboardsClient getLeaderboardClient() {
        GoogleSignInAccount acc = getSignInAccount();
        if (acc != null) {
            return Games.getLeaderboardsClient(GetMainActivity(), acc);
        }
        return null;
    }

    public EventsClient getEventClient() {
        GoogleSignInAccount acc = getSignInAccount();
        if (acc != null) {
            return Games.getEventsClient(GetMainActivity(), acc);
        }
        return null;
    }

    public PlayersClient getPlayersClient() {
        GoogleSignInAccount acc = getSignInAccount();
        if (acc != null) {
            return Games.getPlayersClient(GetMainActivity(), acc);
        }
        return null;
    }

    /**
     * Both ids stay null until this is called, and initialize clears them again.
     */
    public void setProfile(GooglePlus.GooglePlusProfile profile) {
        m_PlayerID = profile.getPlayerID();
        m_PlusID = profile.getGooglePlusID();
    }



    /**
     * The achievement calls here observe no result, and without a signed-in account they are
     * skipped without notice.
     */
    public void unlockAchievement(String achievementId) {
        AchievementsClient client = getAchievementsClient();
        if (client != null) {
            client.unlock(achievementId);
        }
    }


    public void revealAchievement(String achievementId) {
        AchievementsClient client = getAchievementsClient();
        if (client != null) {
            client.reveal(achievementId);
        }
    }

    public void incrementAchievement(String achievementId, int numSteps) {
        AchievementsClient client = getAchievementsClient();
        if (client != null) {
            client.increment(achievementId, numSteps);
        }
    }

    public void setStepsAchievement(String achievementId, int steps) {
        AchievementsClient client = getAchievementsClient();
        if (client != null) {
            client.setSteps(achievementId, steps);
        }
    }


    /**
     * Opens the leaderboard screen with request code 0; a failure to obtain the intent is only
     * logged.
     */
    public void showLeaderboard() {
        LeaderboardsClient client = getLeaderboardClient();
        if (client != null) {
            client.getAllLeaderboardsIntent()
                    .addOnSuccessListener(new OnSuccessListener<Intent>() {
                        @Override
                        public void onSuccess(Intent intent) {
                            GetMainActivity().startActivityForResult(intent, 0);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.d(TAG, e.toString());
                        }
                    });
        }
    }

    public void showAchievement() {
        AchievementsClient client = getAchievementsClient();
        if (client != null) {
            client.getAchievementsIntent()
                    .addOnSuccessListener(new OnSuccessListener<Intent>() {
                        @Override
                        public void onSuccess(Intent intent) {
                            GetMainActivity().startActivityForResult(intent, 0);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.d(TAG, e.toString());
                        }
                    });
        }
    }

    /**
     * Loads all events with forceReload set to true and only logs their names before releasing the
     * buffer.
     */
    public void showQuests() {
        EventsClient client = getEventClient();
        if (client != null) {
            client.load(true)
                    .addOnCompleteListener(new OnCompleteListener<AnnotatedData<EventBuffer>>() {
                        @Override
                        public void onComplete(@NonNull Task<AnnotatedData<EventBuffer>> task) {
                            if (task.isSuccessful()) {
                                Iterator<Event> iterator = task.getResult().get().iterator();
                                while (iterator.hasNext()) {
                                    Log.d(TAG, "loaded event " + iterator.next().getName());
                                }
                                task.getResult().get().release();
                            } else {
                                Log.d(TAG, task.getException().toString());
                            }
                        }
                    });
        }
    }

    /**
     * The log line is written even when not signed in, but the increment is sent only when a
     * client exists.
     */
    public void submitEvent(String eventId, int incrementAmount) {
        Log.i("PGS", "PGS - submitEvent : " + eventId + ", " + incrementAmount );

        EventsClient client = getEventClient();
        if (client != null) {
            client.increment(eventId, incrementAmount);
        }
    }

    /**
     * Checks isSignedIn first, and _retrievingQuests then also skips when no client is available.
     */
    public void retrievingQuests() {
        if (isSignedIn()) {
            _retrievingQuests();
        }
    }

    private void _retrievingQuests()
    {
        MessageUtil.debug_toast("_retrievingQuests");

        EventsClient client = getEventClient();
        if (client != null) {
            client.load(true)
                    .addOnCompleteListener(new OnCompleteListener<AnnotatedData<EventBuffer>>() {
                        @Override
                        public void onComplete(@NonNull Task<AnnotatedData<EventBuffer>> task) {
                            if (task.isSuccessful()) {
                                ArrayList<String> questInfo = new ArrayList<String>();

                                int questCount = task.getResult().get().getCount();

                                // Each event adds four strings in order: id, name, description and
                                // value. For example, two events give an 8-string list sent with
                                // key "2".
                                for (Event event : task.getResult().get()) {

                                    questInfo.add( event.getEventId() );
                                    questInfo.add( event.getName() );
                                    questInfo.add( event.getDescription() );
                                    questInfo.add( Long.toString( event.getValue() ) );

                                    Log.d("PGS", "PGS Quest : " + event.getName() + ", " + event.getValue() );
                                    Log.d("PGS", "PGS Quest.EventID : " + event.getEventId() );
                                }

                                // The buffer is released only after every event has been copied
                                // out of it.
                                task.getResult().get().release();
                                MainActivity.PushSystemMessageManyValue("PGSQuestList", Integer.toString(questCount), questInfo);

                            } else {
                                Log.d(TAG, task.getException().toString());
                            }
                        }
                    });
        }
    }


    /**
     * Submits an absolute score, makes it the cached score and clears the pending increment; with
     * no client, nothing changes.
     */
    public void ReportLeaderboard(final long score) {
    
        MessageUtil.debug_toast("ReportLeaderboard : " + score);
        LeaderboardsClient client = getLeaderboardClient();
        if (client != null) {
            client.submitScore(LEADERBOARD_ID, score);
            m_Score = score;
            m_AddScore = 0;
        }
    }
    
    public void ReportLeaderboardAddScore(final long score) {
    
        MessageUtil.debug_toast("ReportLeaderboardAddScore : " + score);

        LeaderboardsClient client = getLeaderboardClient();
        if (client != null) {
            // Worked case: the cached score is 0, the stored score is 500 and the player adds 30.
            // m_AddScore becomes 30 and a load starts, and on success m_Score becomes 500 and 530
            // is submitted through ReportLeaderboard. A later add of 20 then submits 550 directly.
            if (m_Score == 0) {
                m_AddScore += score;
                GetCurrentLeaderboardScore();
            } else {
                m_Score += score;
                MessageUtil.debug_toast("CurrentLeaderboardScore : " + m_Score);
                // A negative running total still updates m_Score but is not submitted.
                if (m_Score >= 0)
                    client.submitScore(LEADERBOARD_ID, m_Score);
            }
            
        }

    }

    public void RequestLeaderBoardInfo() {
        MessageUtil.debug_toast("RequestLeaderBoardInfo");
        LeaderboardsClient client = getLeaderboardClient();
        if (client != null) {
            // Requests the top 25 public all-time scores. The listener is registered with the
            // activity, so the Tasks API removes it when the activity stops.
            client.loadTopScores(
                    LEADERBOARD_ID, LeaderboardVariant.TIME_SPAN_ALL_TIME,
                    LeaderboardVariant.COLLECTION_PUBLIC, 25)
                    .addOnCompleteListener(GetMainActivity(), new OnCompleteListener<AnnotatedData<LeaderboardsClient.LeaderboardScores>>() {
                        @Override
                        public void onComplete(@NonNull Task<AnnotatedData<LeaderboardsClient.LeaderboardScores>> task) {
                            // Any exception thrown while reading the entries is logged here
                            // instead of escaping the listener.
                            try {
                                if (task.isSuccessful()) {
                                    LeaderboardScoreBuffer buffer = task.getResult().get().getScores();
                                    ArrayList<String> scoreInfo = new ArrayList<String>();

                                    int scoreCount = buffer.getCount();

                                    // Each entry adds eight strings in the order of the add calls
                                    // below, so the list length is eight times the count in the
                                    // key. For example, three entries give 24 strings with key
                                    // "3".
                                    for (LeaderboardScore score : buffer) {
                                        // 사진.JPG.레벨.경험치현재.선수고유ID.선수이름.rank라벨.기록.완료시간ms
                                        String ScoreHolderIconImageUri = score.getScoreHolderIconImageUri().toString();
                                        String CurrentLevel = Integer.toString(score.getScoreHolder().getLevelInfo().getCurrentLevel().getLevelNumber());
                                        String CurrentXpTotal = Long.toString(score.getScoreHolder().getLevelInfo().getCurrentXpTotal());
                                        String PlayerId = score.getScoreHolder().getPlayerId();
                                        String ScoreHolderDisplayName = score.getScoreHolderDisplayName();
                                        String DisplayRank = score.getDisplayRank();
                                        String DisplayScore = score.getDisplayScore();
                                        String ScoreTimestampMillis = Long.toString(score.getTimestampMillis());

                                        scoreInfo.add( ScoreHolderIconImageUri );
                                        scoreInfo.add( CurrentLevel );
                                        scoreInfo.add( CurrentXpTotal );
                                        scoreInfo.add( PlayerId );
                                        scoreInfo.add( ScoreHolderDisplayName );
                                        scoreInfo.add( DisplayRank );
                                        scoreInfo.add( DisplayScore );
                                        scoreInfo.add( ScoreTimestampMillis );
                                    }

                                    buffer.release();
                                    MainActivity.PushSystemMessageManyValue("LeaderBoardInfo", Integer.toString(scoreCount), scoreInfo);
                                    MessageUtil.debug_toast("loadTopScores - success : " + scoreCount);
                                } else  {
                                    MessageUtil.debug_toast("loadTopScores - fail : " + task.getException().toString());
                                }
                            }
                            catch(Exception e) {
                                Log.d(TAG, e.toString());
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            MessageUtil.debug_toast("loadTopScores - fail : " + e.toString());
                        }
                    });
        }

        // Runs whether or not the top-scores request was made; GetCurrentLeaderboardScore checks
        // for a client itself.
        GetCurrentLeaderboardScore();
    }

    public void GetCurrentLeaderboardScore() {
        LeaderboardsClient client = getLeaderboardClient();
        // m_WaitLoadLeaderboard allows only one request in flight, and calls made while it is
        // pending are ignored. It is cleared on both success and failure.
        if (client != null && !m_WaitLoadLeaderboard ) {
            m_WaitLoadLeaderboard = true;
            client.loadCurrentPlayerLeaderboardScore(
                        LEADERBOARD_ID,
                        LeaderboardVariant.TIME_SPAN_ALL_TIME,
                        LeaderboardVariant.COLLECTION_PUBLIC)
                    .addOnSuccessListener(new OnSuccessListener<AnnotatedData<LeaderboardScore>>() {
                        @Override
                        public void onSuccess(AnnotatedData<LeaderboardScore> scoreAnnotatedData) {
                            m_WaitLoadLeaderboard = false;
                            LeaderboardScore score = scoreAnnotatedData.get();
                            // A player with no score leaves m_Score unchanged. When it was still
                            // 0, the pending increment is then submitted as the whole score.
                            if (score != null) m_Score = score.getRawScore();
                            // Only a positive pending sum is submitted; otherwise the loaded score
                            // is just cached.
                            if (m_AddScore > 0)
                                ReportLeaderboard(m_Score + m_AddScore);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.d(TAG, e.toString());
                            // On failure the pending increment is kept, and the next
                            // ReportLeaderboardAddScore retries the load while m_Score is still 0.
                            m_WaitLoadLeaderboard = false;
                        }
                    });
        }
    }

    @Deprecated
    private boolean isScoreResultValid(final Leaderboards.LoadPlayerScoreResult scoreResult) {
        return scoreResult != null && scoreResult.getStatus().getStatusCode() == 0;
    }

    /**
     * Only logs the id; no request is made.
     */
    public void acceptQuest(String questId) {

        Log.d(TAG , "acceptQuest " + questId);
        Log.d(TAG , "acceptQuest not used");
    }

    public void OnPGSQuestCompleted(String questId) {
        Log.d(TAG , "OnPGSQuestCompleted " + questId);
        Log.d(TAG , "OnPGSQuestCompleted not used");
    }

}
