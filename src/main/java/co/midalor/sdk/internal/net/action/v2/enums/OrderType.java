package co.midalor.sdk.internal.net.action.v2.enums;

/**
 * Feed order, sent by name.
 */
public enum OrderType {
    /**
     * Sent by name, so renaming a constant changes the request.
     */
    ASC, DESC
}
