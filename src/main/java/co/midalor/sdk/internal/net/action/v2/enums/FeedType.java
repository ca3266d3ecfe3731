package co.midalor.sdk.internal.net.action.v2.enums;

/**
 * Activity feeds; the lower-case name is the feed's path segment.
 */
public enum FeedType {
    /**
     * Renaming a constant changes the request path, since GetActivities formats the lower-case
     * name.
     */
    ME, FRIENDS
}
