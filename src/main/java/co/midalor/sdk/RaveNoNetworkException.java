package co.midalor.sdk;

/**
 * Reported when a request could not reach the server.
 */
public class RaveNoNetworkException extends RaveException {

    public RaveNoNetworkException(String message) {
        super(message);
    }

    public RaveNoNetworkException(Throwable cause) {
        // The message comes from the cause, and errorCode stays 0.
        super(cause);
    }
}
