package co.midalor.sdk.internal.net;

/**
 * The servers an action can be sent to.
 */
public enum ServerType {
    /**
     * The only server type; servers are registered under this key.
     */
    RAVE
}
