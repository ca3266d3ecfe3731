package co.midalor.sdk.core;

/**
 * A user and the app data key selected for that user.
 */
public class RaveAppDataKeyUserPair {
    public final String userUuid;
    /**
     * Both fields are final, so a pair never changes after it is constructed.
     */
    public final String appDataKeyUuid;

    public RaveAppDataKeyUserPair(String userUuid, String appDataKeyUuid) {
        this.userUuid = userUuid;
        this.appDataKeyUuid = appDataKeyUuid;
    }
}
