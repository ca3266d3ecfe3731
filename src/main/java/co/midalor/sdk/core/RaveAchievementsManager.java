/*
 * Achievements can be read from the getters at once, while updateAchievements and
 * unlockAchievement report their end through a completion listener.
 */
package co.midalor.sdk.core;

import co.midalor.sdk.RaveCompletionListener;

import java.util.List;

/**
 * The application's achievements for the current user.
 */
public interface RaveAchievementsManager {

    public RaveAchievement getAchievementByKey(String achievementKey);

    public List<RaveAchievement> getAchievements();

    public void updateAchievements(RaveCompletionListener listener);

    public void unlockAchievement(String key, RaveCompletionListener listener);
}
