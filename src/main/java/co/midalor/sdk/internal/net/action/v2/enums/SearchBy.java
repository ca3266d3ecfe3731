package co.midalor.sdk.internal.net.action.v2.enums;

/**
 * User fields a search can match; the lower-case name is the query parameter.
 */
public enum SearchBy {
    /**
     * Renaming a constant changes the query parameter sent to the server.
     */
    USERNAME, EMAIL
}
