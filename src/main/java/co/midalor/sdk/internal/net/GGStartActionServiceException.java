package co.midalor.sdk.internal.net;

/**
 * Thrown when an action is handed to the service without an action to run.
 */
public class GGStartActionServiceException extends Exception {

    /**
     * Fixed so serialized instances still read back after the class changes.
     */
    private static final long serialVersionUID = 1L;
}
