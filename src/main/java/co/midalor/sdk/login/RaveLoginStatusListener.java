package co.midalor.sdk.login;

import co.midalor.sdk.RaveException;

/**
 * Told each time the login status of the current user changes.
 */
public interface RaveLoginStatusListener {

    /**
     * There are only three states, with no status for a login still under way.
     */
    public enum RaveLoginStatus {
        LOGGED_IN,
        LOGGED_OUT,
        ERROR
    }

    public void onLoginStatusChanged(RaveLoginStatus status, RaveException exception);
}
