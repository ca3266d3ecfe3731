/*
 * Adapts a stored Achievement to the public RaveAchievement by passing each getter through to it,
 * with getDesc reading the stored description. The wrapped object is read on every call, so its
 * later changes show through.
 */
package co.midalor.sdk.internal.core;

import co.midalor.sdk.core.RaveAchievement;
import co.midalor.sdk.internal.dao.Achievement;

/**
 * Thin wrapper around the stored achievement.
 */
public class RaveAchievementImpl implements RaveAchievement {

    /**
     * Set once in the constructor; if it is null, every getter throws NullPointerException.
     */
    private Achievement daoAchievement;

    public RaveAchievementImpl(Achievement achievement) {
        this.daoAchievement = achievement;
    }

    @Override
    public String getKey() {
        return daoAchievement.getKey();
    }

    @Override
    public String getName() {
        return daoAchievement.getName();
    }

    @Override
    public String getDesc() {
        return daoAchievement.getDescription();
    }

    @Override
    public String getImageUrl() {
        return daoAchievement.getImageUrl();
    }

    /**
     * A stored null counts as locked.
     */
    @Override
    public boolean isUnlocked() {
        return Boolean.TRUE.equals(daoAchievement.getUnlocked());
    }
}
