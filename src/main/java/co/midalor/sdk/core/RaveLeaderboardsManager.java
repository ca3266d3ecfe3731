/*
 * Every leaderboard operation is addressed here by a leaderboard key string instead of through a
 * RaveLeaderboard object, alongside calls to refresh and list the whole set. Reads return lists or
 * Integers at once, while the matching update methods return void and report through a
 * RaveCompletionListener. The paged calls name their window startingRank and size, and the
 * current-user calls take a delta where RaveLeaderboard takes a count.
 */
package co.midalor.sdk.core;

import co.midalor.sdk.RaveCompletionListener;

import java.util.List;

/**
 * The application's leaderboards; scores are looked up by leaderboard key.
 */
public interface RaveLeaderboardsManager {

    /**
     * Refreshes the set that getLeaderboards returns, where updateLeaderboard refreshes only the
     * one entry that getLeaderboard(key) reads.
     */
    public void updateLeaderboards(RaveCompletionListener completionListener);

    public List<RaveLeaderboard> getLeaderboards();

    public void updateLeaderboard(String key, RaveCompletionListener listener);

    public RaveLeaderboard getLeaderboard(String key);

    public void submitScore(String leaderboardKey, int score, RaveCompletionListener completionListener);

    public void updateGlobalScores(String leaderboardKey, int startingRank, int size, RaveCompletionListener listener);

    public List<RaveScore> getGlobalScores(String leaderboardKey, int startingRank, int size);

    public void updateFriendsScores(String leaderboardKey, int startingRank, int size, RaveCompletionListener listener);

    public List<RaveScore> getFriendsScores(String leaderboardKey, int startingRank, int size);

    /**
     * From here on the calls take a single delta and no startingRank, so the caller sets the
     * window size but not where it starts.
     */
    public void updateMyGlobalScores(String leaderboardKey, int delta, RaveCompletionListener listener);

    public List<RaveScore> getMyGlobalScores(String leaderboardKey, int delta);

    public void updateMyFriendsScores(String leaderboardKey, int delta, RaveCompletionListener listener);

    public List<RaveScore> getMyFriendsScores(String leaderboardKey, int delta);

    public void updateMyGlobalScoresAdjacent(String leaderboardKey, int delta, RaveCompletionListener listener);

    public List<RaveScore> getMyGlobalScoresAdjacent(String leaderboardKey, int delta);

    public void updateMyFriendsScoresAdjacent(String leaderboardKey, int delta, RaveCompletionListener listener);

    public List<RaveScore> getMyFriendsScoresAdjacent(String leaderboardKey, int delta);

    public Integer getHighScore(String leaderboardKey);

    public Integer getGlobalPosition(String leaderboardKey);

    public Integer getFriendsPosition(String leaderboardKey);
}
