package co.midalor.sdk;

/**
 * Thrown when a login is started while a user is already authenticated.
 */
public class RaveAlreadyAuthenticatedException extends RaveException {

    public RaveAlreadyAuthenticatedException() {
        // The message is fixed, and errorCode stays 0 as for every locally raised error.
        super("A user is already authenticated");
    }
}
