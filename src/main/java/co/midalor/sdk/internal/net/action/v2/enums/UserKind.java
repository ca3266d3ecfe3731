package co.midalor.sdk.internal.net.action.v2.enums;

/**
 * Kind of a stored user; the ordinal is stored, so the order must stay.
 */
public enum UserKind {
    /**
     * Add new kinds at the end; reordering changes the stored ordinals.
     */
    ACTIVE, FRIEND
}
