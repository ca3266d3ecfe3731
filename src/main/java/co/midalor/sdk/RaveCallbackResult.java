package co.midalor.sdk;

/**
 * How a scene or flow ended.
 */
public enum RaveCallbackResult {
    RESULT_SUCCESSFUL,
    /**
     * A user cancel, back or close ends here, as in RaveSignOutScene.
     */
    RESULT_CANCELED,
    RESULT_ERROR
}
