/*
 * Read-only accessors for one leaderboard row: holder's id, name, picture, score and position.
 */
package co.midalor.sdk.core;

/**
 * One entry of a leaderboard.
 */
public interface RaveScore {

    public String getUserRaveId();

    public String getUserDisplayName();

    public String getUserPictureUrl();

    public Integer getScore();

    public Integer getPosition();
}
