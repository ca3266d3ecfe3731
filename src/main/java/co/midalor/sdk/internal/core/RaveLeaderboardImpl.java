package co.midalor.sdk.internal.core;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.core.RaveLeaderboard;
import co.midalor.sdk.core.RaveScore;
import co.midalor.sdk.internal.dao.Leaderboard;

import java.util.List;

/**
 * Thin wrapper around the stored leaderboard: the position and score getters read the stored copy,
 * and the score methods send this board's key to the shared leaderboards manager.
 */
public class RaveLeaderboardImpl implements RaveLeaderboard {

    private Leaderboard daoLeaderboard;

    public RaveLeaderboardImpl(Leaderboard leaderboard) {
        this.daoLeaderboard = leaderboard;
    }

    /**
     * The server unique leaderboard key.
     */
    @Override
    public String getKey() {
        return daoLeaderboard.getKey();
    }

    /**
     * Get a short description of the leaderboard.
     *
     * @return Leaderboard description
     */
    @Override
    public String getDesc() {
        return daoLeaderboard.getDescription();
    }

    /**
     * Get the leaderboard name.
     *
     * @return Name of the leaderboard
     */
    @Override
    public String getName() {
        return daoLeaderboard.getName();
    }

    /**
     * Get the leaderboard sorter.
     *
     * @return Sort order
     */
    @Override
    public Integer getSorter() {
        return daoLeaderboard.getSorter();
    }

    /**
     * Gets the locally stored global scores of this leaderboard in the given range.
     *
     * @param start
     *            Start index
     * @param count
     *            Number of scores to get
     * @return List of global scores
     */
    @Override
    public List<RaveScore> getGlobalScores(int start, int count) {
        // Reads only what is stored locally; call updateGlobalScores first to fetch fresh data
        // from the server.
        return MidaLor.leaderboardsManager.getGlobalScores(getKey(), start, count);
    }

    /**
     * Refreshes the global scores of this leaderboard in the given range.
     *
     * @param start
     *            Start index
     * @param count
     *            Number of scores to get
     * @param listener
     *            Optional listener to know when the scores have been retrieved.
     */
    @Override
    public void updateGlobalScores(int start, int count, RaveCompletionListener listener) {
        // The listener is called once the refresh finishes; read the result afterwards with
        // getGlobalScores and the same range.
        MidaLor.leaderboardsManager.updateGlobalScores(getKey(), start, count, listener);
    }

    /**
     * Gets the locally stored friends' scores of this leaderboard in the given range.
     *
     * @param start
     *            Start index
     * @param count
     *            Number of scores to get
     * @return List of friends' scores
     */
    @Override
    public List<RaveScore> getFriendsScores(int start, int count) {
        return MidaLor.leaderboardsManager.getFriendsScores(getKey(), start, count);
    }

    /**
     * Refreshes the friends' scores of this leaderboard in the given range.
     *
     * @param start
     *            Start index
     * @param count
     *            Number of scores to get
     * @param listener
     *            Optional listener to know when the scores have been retrieved.
     */
    @Override
    public void updateFriendsScores(int start, int count, RaveCompletionListener listener) {
        MidaLor.leaderboardsManager.updateFriendsScores(getKey(), start, count, listener);
    }

    /**
     * Gets the calling user's global scores of this leaderboard.
     *
     * @param count
     *            Number of scores to get
     * @return List of scores
     */
    @Override
    public List<RaveScore> getMyGlobalScores(int count) {
        return MidaLor.leaderboardsManager.getMyGlobalScores(getKey(), count);
    }

    /**
     * Refreshes the calling user's global scores of this leaderboard.
     *
     * @param count
     *            Number of scores to get
     * @param listener
     *            Optional listener to know when the scores have been retrieved.
     */
    @Override
    public void updateMyGlobalScores(int count, RaveCompletionListener listener) {
        MidaLor.leaderboardsManager.updateMyGlobalScores(getKey(), count, listener);
    }

    /**
     * Gets the calling user's scores among friends for this leaderboard.
     *
     * @param count
     *            Number of scores to get
     * @return List of scores
     */
    @Override
    public List<RaveScore> getMyFriendsScores(int count) {
        return MidaLor.leaderboardsManager.getMyFriendsScores(getKey(), count);
    }

    /**
     * Refreshes the calling user's scores among friends for this leaderboard.
     *
     * @param count
     *            Number of scores to get
     * @param listener
     *            Optional listener to know when the scores have been retrieved.
     */
    @Override
    public void updateMyFriendsScores(int count, RaveCompletionListener listener) {
        MidaLor.leaderboardsManager.updateMyFriendsScores(getKey(), count, listener);
    }

    /**
     * Gets the global scores adjacent to the calling user's score.
     *
     * @param count
     *            Number of scores to get
     * @return List of scores
     */
    @Override
    public List<RaveScore> getMyGlobalScoresAdjacent(int count) {
        return MidaLor.leaderboardsManager.getMyGlobalScoresAdjacent(getKey(), count);
    }

    /**
     * Refreshes the global scores adjacent to the calling user's score.
     *
     * @param count
     *            Number of scores to get
     * @param listener
     *            Optional listener to know when the scores have been retrieved.
     */
    @Override
    public void updateMyGlobalScoresAdjacent(int count, RaveCompletionListener listener) {
        MidaLor.leaderboardsManager.updateMyGlobalScoresAdjacent(getKey(), count, listener);
    }

    /**
     * Gets the friends' scores adjacent to the calling user's score.
     *
     * @param count
     *            Number of scores to get
     * @return List of scores
     */
    @Override
    public List<RaveScore> getMyFriendsScoresAdjacent(int count) {
        return MidaLor.leaderboardsManager.getMyFriendsScoresAdjacent(getKey(), count);
    }

    /**
     * Refreshes the friends' scores adjacent to the calling user's score.
     *
     * @param count
     *            Number of scores to get
     * @param listener
     *            Optional listener to know when the scores have been retrieved.
     */
    @Override
    public void updateMyFriendsScoresAdjacent(int count, RaveCompletionListener listener) {
        MidaLor.leaderboardsManager.updateMyFriendsScoresAdjacent(getKey(), count, listener);
    }

    /**
     * Submit a score to the leaderboard.
     *
     * @param score
     *            Score to submit
     * @param listener
     *            Optional listener to know when the score has been posted.
     */
    @Override
    public void submitScore(int score, RaveCompletionListener listener) {
        // Submits under this leaderboard's key; the stored high score and positions change only
        // when the stored leaderboard is updated.
        MidaLor.leaderboardsManager.submitScore(getKey(), score, listener);
    }

    /**
     * Gets your global rank
     *
     * @return Integer
     */
    @Override
    public Integer getGlobalPosition() {
        return daoLeaderboard.getGlobalPosition();
    }

    /**
     * Gets the user's high score
     *
     * @return Integer
     */
    @Override
    public Integer getHighScore() {
        return daoLeaderboard.getHighScore();
    }

    /**
     * Gets your rank among your friends
     *
     * @return Integer
     */
    @Override
    public Integer getFriendsPosition() {
        // The friends rank is stored as the contacts position in the stored leaderboard.
        return daoLeaderboard.getContactsPosition();
    }

    /**
     * Returns the preferred leaderboard sort order (i.e. what order high scores should be sorted in)
     *
     * @return true if ascending
     */
    @Override
    public boolean isAscending() {
        // Unboxes the stored value, so a null flag throws NullPointerException here.
        return daoLeaderboard.getIsAsc();
    }

}
