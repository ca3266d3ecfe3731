/*
 * Exposes leaderboards and scores by pairing each "update" call with a "get" call. The update call
 * registers the caller's listener on the shared me manager and then starts a fetch. The get call
 * reads only what the me manager's cache holds. Cached scores are wrapped as public score objects
 * and then merged with the cached local high score, so a better local result shows in its ranked
 * place. Submitting stores the score locally first; for signed-in non-guest users it also queues a
 * POST with a persistent retry policy and copies the score to each configured mirror plugin.
 */
package co.midalor.sdk.internal.core;

import android.content.Context;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.core.RaveLeaderboard;
import co.midalor.sdk.core.RaveLeaderboardsManager;
import co.midalor.sdk.core.RaveScore;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.internal.cache.RaveMeCache;
import co.midalor.sdk.internal.core.auth.RaveMetaUser;
import co.midalor.sdk.internal.dao.Leaderboard;
import co.midalor.sdk.internal.dao.LeaderboardView;
import co.midalor.sdk.internal.dao.Score;
import co.midalor.sdk.internal.net.RaveServerGateway;
import co.midalor.util.logger.RaveLog;

import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RaveLeaderboardsManagerImpl extends RaveCoreSupport implements RaveLeaderboardsManager, RaveCoreLeaderboards {

    private static final String TAG = "RaveLeaderboardsManager";

    /**
     * Filled in by String.format with the leaderboard key as given; key "lb1" gives
     * "/me/application/leaderboards/lb1/scores".
     */
    private static final String PATH_ME_APPLICATION_LEADERBOARDS_SCORES = "/me/application/leaderboards/%s/scores";


    public RaveLeaderboardsManagerImpl(Context context) {
        super(context);
    }

    @Override
    public void updateLeaderboards(RaveCompletionListener completionListener) {
        assertInitialized();
        // The listener is set on the me manager before the fetch is started; every update method
        // below keeps this same order.
        MidaLor.getManager().getMeManager().setOperationCallback(createCompletionCallback(TAG, completionListener));
        MidaLor.getManager().getMeManager().getLeaderboards();
    }

    @Override
    public List<RaveLeaderboard> getLeaderboards() {
        assertInitialized();
        // Reads only the cache; call updateLeaderboards to refresh it.
        RaveMeCache cache = MidaLor.getManager().getMeManager().getCache();
        // A new list of newly wrapped leaderboards is built on every call, so callers may change
        // it freely.
        List<RaveLeaderboard> leaderboards = new ArrayList<RaveLeaderboard>();
        for (Leaderboard daoLB : cache.loadLeaderboards()) {
            leaderboards.add(new RaveLeaderboardImpl(daoLB));
        }

        return leaderboards;
    }

    @Override
    public void updateLeaderboard(String key, RaveCompletionListener listener) {
        assertInitialized();
        MidaLor.getManager().getMeManager().setOperationCallback(createCompletionCallback(TAG, listener));
        MidaLor.getManager().getMeManager().getLeaderboard(key);
    }

    @Override
    public RaveLeaderboard getLeaderboard(String key) {
        assertInitialized();
        // Linear search over a fresh copy of the cached list; the first key match is returned, and
        // null when the key is absent or nothing is cached.
        List<RaveLeaderboard> leaderboardList = getLeaderboards();
        if (leaderboardList != null) {
            for (RaveLeaderboard leaderboard : leaderboardList) {
                if (leaderboard.getKey().equals(key)) {
                    return leaderboard;
                }
            }
        }
        return null;
    }

    @Override
    public void submitScore(final String leaderboardKey, final int score, final RaveCompletionListener completionListener) {
        assertInitialized();
        if (!MidaLor.isLoggedIn()) {
            // Not logged in: the listener gets the error and the score is not saved anywhere.
            callSafely(TAG, completionListener, new RaveException("Not logged in"));
            return;
        }

        // The local save runs before the guest and offline checks, so guests and offline users
        // still keep the score in the local leaderboard that injectLocalGlobalScore later merges
        // into reads.
        MidaLor.getManager().getMeManager().getCache().saveScoreToLocalLB(leaderboardKey, score);

        if (MidaLor.isLoggedInAsGuest()) {
            // Guest scores stay local; success is reported and no request is sent.
            callSafely(TAG, completionListener, null);
            return;
        }

        // Offline, the request is still queued but without a listener, and the caller is told of
        // success at once; online, the listener waits for the server result.
        if (MidaLor.isOfflineMode()) {
            submitScoreDirect(leaderboardKey, score, new Date(), null);
            callSafely(TAG, completionListener, null);
        } else {
            submitScoreDirect(leaderboardKey, score, new Date(), completionListener);
        }
    }

    /**
     * Sends a body shaped {"leaderboard":{"score":…,"timestamp":…}} with the timestamp converted
     * by toServerDate. Unlike submitScore it makes no initialization, login or local-cache step,
     * so a caller that needs those must do them first. A JSON build failure reaches the listener
     * as a RaveException and nothing is sent.
     */
    @Override
    public void submitScoreDirect(String leaderboardKey, int score, Date timestamp, final RaveCompletionListener completionListener) {
        JSONObject postData;
        try {
            JSONObject leaderboard = new JSONObject().put("score", score).put("timestamp", toServerDate(timestamp));
            postData = new JSONObject().put("leaderboard", leaderboard);
        } catch (JSONException jex) {
            callSafely(TAG, completionListener, new RaveException(jex));
            return;
        }

        JsonObjectRequest request = getServerGateway().createJSONPOSTRequest(String.format(PATH_ME_APPLICATION_LEADERBOARDS_SCORES, leaderboardKey), postData, new RaveServerGateway.RaveServerJSONResponseHandler() {

            @Override
            public void onResponse(final JSONObject response, final RaveException error) {
                // A null error means success; the listener receives the gateway's result
                // unchanged.
                callSafely(TAG, completionListener, error);
            }
        });
        // The persistent retry policy from the base class replaces the request's default policy.
        request.setRetryPolicy(getPersistentRetryPolicy());
        MidaLor.getManager().getServerGateway().queueRequest(request);

        // Each plugin listed for leaderboard mirroring also receives the score, without a
        // listener. A listed name with no plugin is only logged and does not fail the submit.
        List<String> leaderboardMirrorPlugins = RaveSettings.getAsList(RaveSettings.DataMirror.Leaderboards);
        // A null setting means no mirroring. Mirror calls run right after queuing, whatever the
        // server later answers.
        if (leaderboardMirrorPlugins != null) {
            for (String mirrorPluginName : leaderboardMirrorPlugins) {
                RaveConnectPlugin plugin = (RaveConnectPlugin) MidaLor.authenticationManager.getConnectPlugin(mirrorPluginName);
                if (plugin != null) {
                    plugin.mirrorSubmitScore(leaderboardKey, score, null);
                } else {
                    RaveLog.e(TAG, "Listed mirror plugin for leaderboards is not found [" + mirrorPluginName + "]");
                }
            }
        }
    }

    @Override
    public void updateGlobalScores(String leaderboardKey, int startingRank, int size, RaveCompletionListener listener) {
        assertInitialized();
        MidaLor.getManager().getMeManager().setOperationCallback(createCompletionCallback(TAG, listener));
        // The last argument false selects global scores; updateFriendsScores passes true for the
        // same range.
        MidaLor.getManager().getMeManager().getLeaderboardScores(leaderboardKey, startingRank, size, false);
    }

    @Override
    public List<RaveScore> getGlobalScores(String leaderboardKey, int startingRank, int size) {
        assertInitialized();
        RaveMeCache cache = MidaLor.getManager().getMeManager().getCache();
        // Starting rank and size select the page; null and the two -1 values fill the slots that
        // the centred and adjacent reads below use; false selects global.
        return postProcess(leaderboardKey, cache.loadLeaderboardView(leaderboardKey, startingRank, size, null, -1, -1, false));
    }

    @Override
    public void updateFriendsScores(String leaderboardKey, int startingRank, int size, RaveCompletionListener listener) {
        assertInitialized();
        MidaLor.getManager().getMeManager().setOperationCallback(createCompletionCallback(TAG, listener));
        MidaLor.getManager().getMeManager().getLeaderboardScores(leaderboardKey, startingRank, size, true);
    }

    @Override
    public List<RaveScore> getFriendsScores(String leaderboardKey, int startingRank, int size) {
        assertInitialized();
        RaveMeCache cache = MidaLor.getManager().getMeManager().getCache();
        // Same cached read as getGlobalScores with the friends flag set.
        return postProcess(leaderboardKey, cache.loadLeaderboardView(leaderboardKey, startingRank, size, null, -1, -1, true));
    }

    @Override
    public void updateMyGlobalScores(String leaderboardKey, int delta, RaveCompletionListener listener) {
        assertInitialized();
        // Null when no meta user is cached.
        String raveId = getCachedRaveID();
        MidaLor.getManager().getMeManager().setOperationCallback(createCompletionCallback(TAG, listener));
        // A guest with a cached local high score is centred on that score; a guest without one,
        // and any signed-in user, is centred on the cached rave id.
        if (MidaLor.isLoggedInAsGuest()) {
            Integer score = MidaLor.getManager().getMeManager().getCache().getHighScore(leaderboardKey);
            if (score != null) {
                MidaLor.getManager().getMeManager().getLeaderboardScoresForScore(leaderboardKey, score, delta);
            } else {
                MidaLor.getManager().getMeManager().getLeaderboardScoresForUser(leaderboardKey, raveId, delta, false);
            }
        } else {
            MidaLor.getManager().getMeManager().getLeaderboardScoresForUser(leaderboardKey, raveId, delta, false);
        }
    }

    @Override
    public List<RaveScore> getMyGlobalScores(String leaderboardKey, int delta) {
        assertInitialized();
        String raveId = getCachedRaveID();
        RaveMeCache cache = MidaLor.getManager().getMeManager().getCache();
        LeaderboardView daoLeaderboardView = null;
        if (MidaLor.isLoggedInAsGuest()) {
            Integer score = MidaLor.getManager().getMeManager().getCache().getHighScore(leaderboardKey);
            if (score != null) {
                // Mirrors updateMyGlobalScores: starting rank is -1, delta fills the size slot,
                // and either the local high score or the rave id is the anchor.
                daoLeaderboardView = cache.loadLeaderboardView(leaderboardKey, -1, delta, null, score, -1, false);
            } else {
                daoLeaderboardView = cache.loadLeaderboardView(leaderboardKey, -1, delta, raveId, -1, -1, false);
            }
        } else {
            daoLeaderboardView = cache.loadLeaderboardView(leaderboardKey, -1, delta, raveId, -1, -1, false);
        }

        return postProcess(leaderboardKey, daoLeaderboardView);
    }

    @Override
    public void updateMyFriendsScores(String leaderboardKey, int delta, RaveCompletionListener listener) {
        assertInitialized();
        String raveId = getCachedRaveID();
        MidaLor.getManager().getMeManager().setOperationCallback(createCompletionCallback(TAG, listener));
        // Friends reads always anchor on the rave id, guests included.
        MidaLor.getManager().getMeManager().getLeaderboardScoresForUser(leaderboardKey, raveId, delta, true);
    }

    @Override
    public List<RaveScore> getMyFriendsScores(String leaderboardKey, int delta) {
        assertInitialized();
        String raveId = getCachedRaveID();
        RaveMeCache cache = MidaLor.getManager().getMeManager().getCache();
        // Friends view anchored on the rave id with delta in the size slot, matching
        // updateMyFriendsScores.
        return postProcess(leaderboardKey, cache.loadLeaderboardView(leaderboardKey, -1, delta, raveId, -1, -1, true));
    }

    @Override
    public void updateMyGlobalScoresAdjacent(String leaderboardKey, int delta, RaveCompletionListener listener) {
        assertInitialized();
        String raveId = getCachedRaveID();
        MidaLor.getManager().getMeManager().setOperationCallback(createCompletionCallback(TAG, listener));
        if (MidaLor.isLoggedInAsGuest()) {
            Integer score = MidaLor.getManager().getMeManager().getCache().getHighScore(leaderboardKey);
            if (score != null) {
                MidaLor.getManager().getMeManager().getLeaderboardScoresForScoreAdjacent(leaderboardKey, score, delta);
            } else {
                MidaLor.getManager().getMeManager().getLeaderboardScoresForUserAdjacent(leaderboardKey, raveId, delta, false);
            }
        } else {
            MidaLor.getManager().getMeManager().getLeaderboardScoresForUserAdjacent(leaderboardKey, raveId, delta, false);
        }
    }

    @Override
    public List<RaveScore> getMyGlobalScoresAdjacent(String leaderboardKey, int delta) {
        assertInitialized();
        String raveId = getCachedRaveID();
        RaveMeCache cache = MidaLor.getManager().getMeManager().getCache();
        LeaderboardView daoLeaderboardView = null;
        if (MidaLor.isLoggedInAsGuest()) {
            Integer score = MidaLor.getManager().getMeManager().getCache().getHighScore(leaderboardKey);
            if (score != null) {
                // Adjacent reads leave starting rank and size at -1 and pass delta in the sixth
                // slot; the anchor is chosen as in getMyGlobalScores.
                daoLeaderboardView = cache.loadLeaderboardView(leaderboardKey, -1, -1, null, score, delta, false);
            } else {
                daoLeaderboardView = cache.loadLeaderboardView(leaderboardKey, -1, -1, raveId, -1, delta, false);
            }
        } else {
            daoLeaderboardView = cache.loadLeaderboardView(leaderboardKey, -1, -1, raveId, -1, delta, false);
        }

        return postProcess(leaderboardKey, daoLeaderboardView);
    }

    @Override
    public void updateMyFriendsScoresAdjacent(String leaderboardKey, int delta, RaveCompletionListener listener) {
        assertInitialized();
        String raveId = getCachedRaveID();
        MidaLor.getManager().getMeManager().setOperationCallback(createCompletionCallback(TAG, listener));
        MidaLor.getManager().getMeManager().getLeaderboardScoresForUserAdjacent(leaderboardKey, raveId, delta, true);
    }

    @Override
    public List<RaveScore> getMyFriendsScoresAdjacent(String leaderboardKey, int delta) {
        assertInitialized();
        String raveId = getCachedRaveID();
        RaveMeCache cache = MidaLor.getManager().getMeManager().getCache();
        // Friends adjacent read: delta in the sixth slot, anchored on the rave id.
        return postProcess(leaderboardKey, cache.loadLeaderboardView(leaderboardKey, -1, -1, raveId, -1, delta, true));
    }

    /**
     * Turns a cached view into public scores, or an empty list for a null view, then lets
     * injectLocalGlobalScore edit that list in place; the view is passed on so the merge can read
     * its page number and page size.
     */
    private List<RaveScore> postProcess(final String leaderboardKey, final LeaderboardView daoLeaderboardView) {
        List<RaveScore> scores = null;

        if (daoLeaderboardView != null) {
            scores = convert(daoLeaderboardView.getScoreList());
        } else {
            scores = new ArrayList<RaveScore>();
        }

        injectLocalGlobalScore(leaderboardKey, daoLeaderboardView, scores);

        return scores;
    }

    private List<RaveScore> convert(final List<Score> daoScores) {
        // A null score list gives an empty list.
        List<RaveScore> scores = new ArrayList<RaveScore>(daoScores == null ? 0 : daoScores.size());
        if (daoScores != null) {
            for (Score daoScore : daoScores) {
                scores.add(new RaveScoreImpl(daoScore));
            }
        }

        return scores;
    }

    /**
     * Merges the cached local high score into a page of scores in place, renumbering through
     * RaveScoreImpl position overrides. Nothing changes unless the local leaderboard and its high
     * score are cached. The user's own server entry is removed when the local score is better or
     * equal; the local score is then inserted as a made-up entry, and guests get one inserted too.
     * Example, descending, page size 3: [100#1, 80#2, 60#3] with own entry 60 and local 90 becomes
     * [100#1, 80#2] and then [100#1, 90#2, 80#3].
     */
    private void injectLocalGlobalScore(String leaderboardKey, final LeaderboardView daoLeaderboardView, final List<RaveScore> scores) {
        RaveMeCache cache = MidaLor.getManager().getMeManager().getCache();
        Leaderboard localLeaderboard = cache.loadLeaderboardByKey(leaderboardKey);
        String raveId = getCachedRaveID();
        if (MidaLor.isLoggedInAsGuest()) {
            // Guests are matched by the fixed id that createFakeScore gives guest entries.
            raveId = "00000000000000000000000000000000";
        }

        if (localLeaderboard != null) {
            Integer localLBScore = localLeaderboard.getHighScore();
            if (localLBScore != null) {
                // Seeds the search with the worst value for the sort order: Integer.MAX_VALUE when
                // ascending, where lower wins, and 0 when descending.
                int bestScore = localLeaderboard.getIsAsc() ? Integer.MAX_VALUE : 0;
                boolean injectedScale = false;
                int position_user = -1;
                Integer usersCurrentScore = null;

                int index = 0;
                // Find the best score in the list and the user's own entry
                for (RaveScore serverScore : scores) {
                    if (scoreIsBetter(localLeaderboard.getIsAsc(), serverScore.getScore(), bestScore)) {
                        bestScore = serverScore.getScore();
                    }
                    // If the id appears more than once, the last match is kept; a null cached id
                    // matches nothing.
                    if (serverScore.getUserRaveId().equals(raveId)) {
                        usersCurrentScore = serverScore.getScore();
                        position_user = index;
                    }
                    index++;
                }

                // The user's server entry is replaced when the local score is better
                if (usersCurrentScore != null) {
                    // scoreIsBetter counts ties as better, so an equal local score also replaces
                    // the server entry.
                    if (scoreIsBetter(localLeaderboard.getIsAsc(), localLBScore.intValue(), usersCurrentScore.intValue())) {
                        if (position_user != -1) {
                            removeScore(position_user, scores);
                            injectedScale = true;
                        }
                    }
                }

                // Insertion happens only for guests or when the user's entry was just removed;
                // otherwise the list is returned as the server gave it.
                if (MidaLor.isLoggedInAsGuest() || injectedScale) {
                    // On the first page, a local score at least as good as the best listed goes on
                    // top as rank 1. When nothing was removed, replace is true and the last entry
                    // is dropped so the list keeps its length.
                    if (daoLeaderboardView != null && daoLeaderboardView.getQPage() != null && daoLeaderboardView.getQPage().intValue() == 1 && scoreIsBetter(localLeaderboard.getIsAsc(), localLBScore.intValue(), bestScore)) {
                        injectScore(localLBScore, 1, scores, 0, !injectedScale);
                    } else {
                        int position = 0;

                        boolean inject = false;
                        index = 0;
                        int lastScore = 0;
                        // Looks for the first index above 0 where the local score beats the entry
                        // there but not the entry before it.
                        for (RaveScore serverScore : scores) {
                            // After a loop with no break this is the last entry's rank, or 0 for
                            // an empty list.
                            position = serverScore.getPosition().intValue();

                            // Find the first score below the local score; that is the insert point.
                            if (index > 0 && !scoreIsBetter(localLeaderboard.getIsAsc(), localLBScore.intValue(), lastScore) &&
                                    scoreIsBetter(localLeaderboard.getIsAsc(), localLBScore.intValue(), serverScore.getScore().intValue())) {
                                inject = true;
                                break;
                            }
                            lastScore = serverScore.getScore();
                            index++;
                        }

                        // Inject the local score at the insert point
                        if (inject) {
                            // The local score takes that entry's rank and index, and the entries
                            // from there on move down one. replace is judged on the size before
                            // insertion: a page already holding getQPageSize entries drops its
                            // last one to keep the page length.
                            injectScore(localLBScore, position, scores, index, (scores.size() >= daoLeaderboardView.getQPageSize().intValue()));
                        } else {
                            // No insert point and nothing removed: the list is left as it is.
                            if (!injectedScale) {
                                return;
                            }

                            // An entry was removed but no gap fitted: the local score goes on top
                            // at rank 1 if it beats the best listed, else it is appended with the
                            // last entry's rank plus one, which is rank 1 for an empty list.
                            // replace is false because the new entry fills the removed slot.
                            if (scoreIsBetter(localLeaderboard.getIsAsc(), localLBScore.intValue(), bestScore)) {
                                injectScore(localLBScore, 1, scores, 0, false);
                            } else {
                                injectScore(localLBScore, position + 1, scores, index, false);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Renumbers every entry after the removed one down by one, then removes it; indices refer to
     * the list before removal. The casts hold for lists built by convert and createFakeScore,
     * which contain only RaveScoreImpl.
     */
    private void removeScore(int position_user, List<RaveScore> scores) {
        for (int scoreIndex = position_user + 1; scoreIndex < scores.size(); scoreIndex++) {
            RaveScore serverScore = scores.get(scoreIndex);
            ((RaveScoreImpl) serverScore).overridePosition(serverScore.getPosition() - 1);
        }
        scores.remove(position_user);
    }

    /**
     * Raises the rank of each entry from insertIndex on by one, inserts the made-up entry there
     * with the given rank, and with replace drops the last element so the length is unchanged.
     */
    private void injectScore(Integer localLBScore, Integer position, List<RaveScore> scores, int insertIndex, boolean replace) {
        for(int scoreIndex = insertIndex; scoreIndex < scores.size(); scoreIndex++) {
            RaveScore serverScore = scores.get(scoreIndex);
            RaveScoreImpl serverScoreImpl = (RaveScoreImpl) serverScore;
            serverScoreImpl.overridePosition(serverScore.getPosition() + 1);
        }
        scores.add(insertIndex, createFakeScore(localLBScore, position));

        if (replace) {
            scores.remove(scores.size() - 1);
        }
    }

    /**
     * Guests get the fixed guest id and the name "Guest"; otherwise the current user's id, name
     * and picture are used. With no current user it falls back to the cached meta user's id and
     * name, either possibly null, with an empty picture. -1L fills both long fields.
     */
    private RaveScore createFakeScore(int score, int rank) {
        if (MidaLor.isLoggedInAsGuest()) {
            return new RaveScoreImpl(new Score(-1L, "00000000000000000000000000000000", "Guest", "", score, rank, -1L));
        } else {
            RaveUser currentUser = MidaLor.getCurrentUser();
            if (currentUser != null) {
                return new RaveScoreImpl(new Score(-1L, currentUser.getRaveId(), currentUser.getDisplayName(), currentUser.getPictureURL(), score, rank, -1L));
            }
        }
        String rid = getCachedRaveID();
        String displayName = getCachedDisplayName();
        return new RaveScoreImpl(new Score(-1L, rid, displayName, "", score, rank, -1L));
    }

    @Override
    public Integer getHighScore(String leaderboardKey) {
        assertInitialized();
        // Cache-only like getLeaderboard; null when no leaderboard with this key is cached.
        RaveLeaderboard leaderboard = getLeaderboard(leaderboardKey);
        if (leaderboard != null) {
            return leaderboard.getHighScore();
        }

        return null;
    }

    @Override
    public Integer getGlobalPosition(String leaderBoardKey) {
        assertInitialized();
        RaveLeaderboard leaderboard = getLeaderboard(leaderBoardKey);
        if (leaderboard != null) {
            return leaderboard.getGlobalPosition();
        }

        return null;
    }

    @Override
    public Integer getFriendsPosition(String leaderBoardKey) {
        assertInitialized();
        RaveLeaderboard leaderboard = getLeaderboard(leaderBoardKey);
        if (leaderboard != null) {
            return leaderboard.getFriendsPosition();
        }

        return null;
    }

    private String getCachedRaveID() {
        // Requires the installed authentication manager to implement RaveCoreAuthentication;
        // returns null when no meta user is cached.
        RaveCoreAuthentication coreAuth = (RaveCoreAuthentication) MidaLor.authenticationManager;
        RaveMetaUser metaUser = coreAuth.getMetaUser();

        return (metaUser == null? null : metaUser.getRaveId());
    }

    private String getCachedDisplayName() {
        RaveCoreAuthentication coreAuth = (RaveCoreAuthentication) MidaLor.authenticationManager;
        RaveMetaUser metaUser = coreAuth.getMetaUser();

        return (metaUser == null? null : metaUser.getDisplayName());
    }

    /**
     * Ties count as better. Ascending boards favour lower values: candidate 5 against 7 is true
     * and 7 against 5 is false; descending reverses this, and 5 against 5 is true either way.
     */
    private boolean scoreIsBetter(boolean isAscending, int candidateScore, int otherScore) {
        return isAscending ? (otherScore >= candidateScore) : (candidateScore >= otherScore);
    }
}
