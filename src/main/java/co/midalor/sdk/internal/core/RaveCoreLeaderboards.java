package co.midalor.sdk.internal.core;

import co.midalor.sdk.RaveCompletionListener;

import java.util.Date;

/**
 * The SDK-internal side of the leaderboards manager.
 */
public interface RaveCoreLeaderboards {

    /**
     * Sends the score to the server without the login and local-cache steps of submitScore.
     */
    public void submitScoreDirect(String leaderboardKey, int score, Date timestamp, RaveCompletionListener listener);
}
