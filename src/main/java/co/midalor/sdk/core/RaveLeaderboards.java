package co.midalor.sdk.core;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.MidaLor;

import java.util.List;

/**
 * Static pass-throughs to MidaLor.leaderboardsManager; update methods refresh data
 * asynchronously and the matching get methods read it.
 */
public class RaveLeaderboards {

	/**
	 * Updates the list of all leaderboards related to this application.
	 *
	 * @param listener a listener that will be notified on success or failure of the requests made.
	 */
	public static void updateLeaderboards(RaveCompletionListener listener) {
		// Refreshes the list that getLeaderboards returns.
		MidaLor.leaderboardsManager.updateLeaderboards(listener);
	}

	
	/**
	 * Gets the list of leaderboards related to the application. Use
	 * {@link #updateLeaderboards(RaveCompletionListener)} to update the list.
	 *
	 * @return a list of RaveLeaderboards related to the application.
	 */
	public static List<RaveLeaderboard> getLeaderboards() {
		// Returns cached data without making a request.
		return MidaLor.leaderboardsManager.getLeaderboards();
	}

	/**
	 * Update a specific leaderboard by the leaderboard ID provided.
	 *
	 * @param leaderboardId the specific ID of the leaderboard requested
	 * @param listener a listener that will be notified on success or failure of the requests made.
	 */
	public static void updateLeaderboard(String leaderboardId, RaveCompletionListener listener) {
		// Refreshes the entry that getLeaderboard returns for this ID.
		MidaLor.leaderboardsManager.updateLeaderboard(leaderboardId,listener);
	}

	/**
	 * Retrieves a leaderboard by the ID provided. Use {@link #updateLeaderboard(String, RaveCompletionListener)}
	 * to update it.
	 *
	 * @param leaderboardId the specific ID of the leaderboard requested
	 * @return the leaderboard
	 */
	public static RaveLeaderboard getLeaderboard(String leaderboardId) {
		// Returns the cached leaderboard for the ID.
		return MidaLor.leaderboardsManager.getLeaderboard(leaderboardId);
	}

	/**
	 * Submits a score under the user that is logged in currently to the leaderboard specified.
	 *
	 * @param leaderboardId the ID of the leaderboard to submit the score to
	 * @param score the score for the leaderboard
	 * @param completionListener the listener that will be notified when the operation completes
	 */
	public static void submitScore(String leaderboardId, int score, RaveCompletionListener completionListener) {
		// The score is an int, so values are limited to the int range.
		MidaLor.leaderboardsManager.submitScore(leaderboardId, score, completionListener);
	}

	/**
	 * Update global scores related to the leaderboard ID.
	 *
	 * @param leaderboardId the ID of the leaderboard to get scores for
	 * @param completionListener the listener that will be notified on success or failure of the
	 *   network request
	 */
	public static void updateGlobalScores(String leaderboardId, int iStartRank, int iCount, RaveCompletionListener completionListener) {
		// The start rank and count must match those later passed to getGlobalScores to read back
		// the same page.
		MidaLor.leaderboardsManager.updateGlobalScores(leaderboardId, iStartRank, iCount, completionListener);
	}

	/**
	 * Retrieves the global scores of a leaderboard.
	 *
	 * @param leaderboardId
	 * @return the scores
	 */
	public static List<RaveScore> getGlobalScores(String leaderboardId, int iStartRank, int iCount) {
		// Reads the page refreshed by updateGlobalScores with the same start rank and count.
		return MidaLor.leaderboardsManager.getGlobalScores(leaderboardId, iStartRank, iCount);
	}

	/**
	 * Friends counterpart of updateGlobalScores, paged by start rank and count.
	 */
	public static void updateFriendsScores(String leaderboardId, int iStartRank, int iCount, RaveCompletionListener completionListener) {
		MidaLor.leaderboardsManager.updateFriendsScores(leaderboardId, iStartRank, iCount, completionListener);
	}

	/**
	 * Reads the page refreshed by updateFriendsScores with the same arguments.
	 */
	public static List<RaveScore> getFriendsScores(String leaderboardId, int iStartRank, int iCount) {
		return MidaLor.leaderboardsManager.getFriendsScores(leaderboardId, iStartRank, iCount);
	}

	/**
	 * Takes a count but no start rank, so the page position is chosen by the manager.
	 */
	public static void updateMyGlobalScores(String leaderboardId, int iCount, RaveCompletionListener completionListener) {
		MidaLor.leaderboardsManager.updateMyGlobalScores(leaderboardId, iCount, completionListener);
	}

	/**
	 * Reads the data refreshed by updateMyGlobalScores.
	 */
	public static List<RaveScore> getMyGlobalScores(String leaderboardId, int iCount) {
		return MidaLor.leaderboardsManager.getMyGlobalScores(leaderboardId, iCount);
	}

	/**
	 * Friends counterpart of updateMyGlobalScores.
	 */
	public static void updateMyFriendsScores(String leaderboardId, int iCount, RaveCompletionListener completionListener) {
		MidaLor.leaderboardsManager.updateMyFriendsScores(leaderboardId, iCount, completionListener);
	}

	/**
	 * Reads the data refreshed by updateMyFriendsScores.
	 */
	public static List<RaveScore> getMyFriendsScores(String leaderboardId, int iCount) {
		return MidaLor.leaderboardsManager.getMyFriendsScores(leaderboardId, iCount);
	}

	/**
	 * Adjacent variant of updateMyGlobalScores, also limited by a count.
	 */
	public static void updateMyGlobalScoresAdjacent(String leaderboardId, int iCount, RaveCompletionListener completionListener) {
		MidaLor.leaderboardsManager.updateMyGlobalScoresAdjacent(leaderboardId, iCount, completionListener);
	}

	/**
	 * Reads the data refreshed by updateMyGlobalScoresAdjacent.
	 */
	public static List<RaveScore> getMyGlobalScoresAdjacent(String leaderboardId, int iCount) {
		return MidaLor.leaderboardsManager.getMyGlobalScoresAdjacent(leaderboardId, iCount);
	}

	/**
	 * Friends counterpart of updateMyGlobalScoresAdjacent.
	 */
	public static void updateMyFriendsScoresAdjacent(String leaderboardId, int iCount, RaveCompletionListener completionListener) {
		MidaLor.leaderboardsManager.updateMyFriendsScoresAdjacent(leaderboardId, iCount, completionListener);
	}

	/**
	 * Reads the data refreshed by updateMyFriendsScoresAdjacent.
	 */
	public static List<RaveScore> getMyFriendsScoresAdjacent(String leaderboardId, int iCount) {
		return MidaLor.leaderboardsManager.getMyFriendsScoresAdjacent(leaderboardId, iCount);
	}

	/**
	 * Returns a boxed Integer, so callers should check for null before unboxing.
	 */
	public static Integer getHighScore(String leaderboardId) {
		return MidaLor.leaderboardsManager.getHighScore(leaderboardId);
	}

	/**
	 * May be null, so check before unboxing.
	 */
	public static Integer getGlobalPosition(String leaderboardId) {
		return MidaLor.leaderboardsManager.getGlobalPosition(leaderboardId);
	}

	/**
	 * May be null, so check before unboxing.
	 */
	public static Integer getFriendsPosition(String leaderboardId) {
		return MidaLor.leaderboardsManager.getFriendsPosition(leaderboardId);
	}
}
