/*
 * Holds one leaderboard entry: the user's uuid, display name and profile image URL, the score and
 * its position. Its leaderboardViewId links it to the LeaderboardView whose getScoreList returns
 * it. setUser fills the three user fields at once from a User object.
 */
package co.midalor.sdk.internal.dao;

/**
 * Entity mapped to table "SCORE".
 */
public class Score {

    private Long id;
    private String userUuid;
    private String userDisplayName;
    private String userProfileImageUrl;
    private Integer score;
    private Integer position;
    /**
     * Foreign key to LeaderboardView.id. A score whose value matches no view's id appears in no
     * view's list.
     */
    private Long leaderboardViewId;

    public Score() {
    }

    public Score(Long id, String userUuid, String userDisplayName, String userProfileImageUrl, Integer score, Integer position, Long leaderboardViewId) {
        this.id = id;
        this.userUuid = userUuid;
        this.userDisplayName = userDisplayName;
        this.userProfileImageUrl = userProfileImageUrl;
        this.score = score;
        this.position = position;
        this.leaderboardViewId = leaderboardViewId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUserUuid() {
        return userUuid;
    }

    public void setUserUuid(String userUuid) {
        this.userUuid = userUuid;
    }

    public String getUserDisplayName() {
        return userDisplayName;
    }

    public void setUserDisplayName(String userDisplayName) {
        this.userDisplayName = userDisplayName;
    }

    public String getUserProfileImageUrl() {
        return userProfileImageUrl;
    }

    public void setUserProfileImageUrl(String userProfileImageUrl) {
        this.userProfileImageUrl = userProfileImageUrl;
    }

    public Integer getScore() {
        return score;
    }

    public void setScore(Integer score) {
        this.score = score;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public Long getLeaderboardViewId() {
        return leaderboardViewId;
    }

    public void setLeaderboardViewId(Long leaderboardViewId) {
        this.leaderboardViewId = leaderboardViewId;
    }

    /** Takes the user's uuid, display name and picture from the user object a score is sent with. */
    public void setUser(User user) {
        // A null user throws NullPointerException before any field changes. The values are only
        // copied into this object and reach the database only when the score is next inserted or
        // updated through ScoreDao. leaderboardViewId, score and position keep their current
        // values.
        userUuid = user.getUuid();
        userDisplayName = user.getDisplayName();
        userProfileImageUrl = user.getPImageUrl();
    }

}
