package co.midalor.sdk;

/**
 * Reported when the user canceled the operation.
 */
public class RaveCanceledException extends RaveException {

    public RaveCanceledException(String message) {
        // errorCode stays 0, so tell a cancel apart by its type, not by its code.
        super(message);
    }
}
