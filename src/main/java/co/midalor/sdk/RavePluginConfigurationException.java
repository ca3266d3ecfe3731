package co.midalor.sdk;

/**
 * Reported when a connect plugin is not set up correctly for this app.
 */
public class RavePluginConfigurationException extends RaveException {

    public RavePluginConfigurationException(String message) {
        // This is a local error, so errorCode is 0; the message says what is wrong.
        super(message);
    }
}
