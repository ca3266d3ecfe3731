/*
 * Wraps a stored score record and forwards the user and score fields to it, while letting the
 * leaderboards manager renumber positions through an override that leaves the record unchanged.
 */
package co.midalor.sdk.internal.core;

import co.midalor.sdk.core.RaveScore;
import co.midalor.sdk.internal.dao.Score;

public class RaveScoreImpl implements RaveScore {

    private Score daoScore;
    /**
     * Null until overridePosition sets it; once set it hides the record's own position.
     */
    private Integer overridePosition;

    public RaveScoreImpl(final Score daoScore) {
        this.daoScore = daoScore;
    }

    @Override
    public String getUserRaveId() {
        return daoScore.getUserUuid();
    }

    @Override
    public String getUserDisplayName() {
        return daoScore.getUserDisplayName();
    }

    @Override
    public String getUserPictureUrl() {
        return daoScore.getUserProfileImageUrl();
    }

    @Override
    public Integer getScore() {
        return daoScore.getScore();
    }

    @Override
    public Integer getPosition() {
        if (overridePosition != null) {
            return overridePosition;
        }
        return daoScore.getPosition();
    }

    /* package */
    Score getDaoScore() {
        return daoScore;
    }

    /**
     * Passing null brings back the record's position.
     */
    public void overridePosition(Integer newPosition) {
        overridePosition = newPosition;
    }
}
