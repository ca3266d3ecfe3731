package co.midalor.sdk.core;

/**
 * An achievement of this application and whether the current user has unlocked it.
 */
public interface RaveAchievement {

    public String getKey();

    public String getName();

    public String getDesc();

    public String getImageUrl();

    /**
     * isUnlocked is for the current user, while the other getters describe the achievement itself.
     */
    public boolean isUnlocked();
}
