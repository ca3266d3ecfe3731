package co.midalor.sdk.internal.net.action.v2.enums;

/**
 * The field the posted contact values fill.
 */
public enum ContactsPostField {
    /**
     * Picks which field the posted values list fills.
     */
    UUIDS, EMAILS, USERNAMES
}
