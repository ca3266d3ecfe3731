/*
 * Each score read returns a list at once, and its update counterpart returns nothing and reports
 * through a RaveCompletionListener, so reading and refreshing are separate calls. Reads come in
 * three shapes: paged by start and count, the current user's scores by count, and an adjacent
 * window by count. The high score and positions come back as boxed Integers.
 */
package co.midalor.sdk.core;

import co.midalor.sdk.RaveCompletionListener;

import java.util.List;

/**
 * A leaderboard of this application with its cached scores and the current user's standing.
 */
public interface RaveLeaderboard {

    public String getKey();

    public String getDesc();

    public String getName();

    /**
     * The Integer return can be null, unlike the primitive boolean of isAscending.
     */
    public Integer getSorter();

    public List<RaveScore> getGlobalScores(int start, int count);

    public void updateGlobalScores(int start, int count, RaveCompletionListener listener);

    public List<RaveScore> getFriendsScores(int start, int count);

    public void updateFriendsScores(int start, int count, RaveCompletionListener listener);

    public List<RaveScore> getMyGlobalScores(int count);

    public void updateMyGlobalScores(int count, RaveCompletionListener listener);

    public List<RaveScore> getMyFriendsScores(int count);

    public void updateMyFriendsScores(int count, RaveCompletionListener listener);

    /**
     * The adjacent forms take only a count and no start rank, so the caller picks how many rows to
     * get but not where the window sits.
     */
    public List<RaveScore> getMyGlobalScoresAdjacent(int count);

    public void updateMyGlobalScoresAdjacent(int count, RaveCompletionListener listener);

    public List<RaveScore> getMyFriendsScoresAdjacent(int count);

    public void updateMyFriendsScoresAdjacent(int count, RaveCompletionListener listener);

    public void submitScore(int score, RaveCompletionListener listener);

    public Integer getGlobalPosition();

    public Integer getHighScore();

    public Integer getFriendsPosition();

    public boolean isAscending();
}
