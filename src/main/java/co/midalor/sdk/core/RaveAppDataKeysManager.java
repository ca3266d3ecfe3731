/*
 * Tracks the app data key chosen for a user. fetchCurrentState reports the selected, rejected and
 * unresolved keys in a single answer, the state observer is told only about later changes to the
 * selected and unresolved keys, and selectKey and fetchUserKey reply through the listeners
 * declared here.
 */
package co.midalor.sdk.core;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;

import java.util.List;

/**
 * App data keys (save slots) of the current user for this application.
 */
public interface RaveAppDataKeysManager {

    /**
     * The listener shapes are one key, a list of keys, a set of user and key pairs, and the full
     * state of selected, rejected and unresolved keys.
     */
    public interface AppDataKeyListener {
        public void onComplete(String appDataKey, RaveException exception);
    }

    public interface AppDataKeyListListener {
        public void onComplete(List<String> appDataKeys, RaveException exception);
    }

    public interface AppDataKeySetListener {
        public void onComplete(List<RaveAppDataKeyUserPair> appDataKeys, RaveException exception);
    }

    public interface RaveAppDataKeysStateListener {
        public void onComplete(String selectedKey, List<String> rejectedKeys, List<String> unresolvedKeys, RaveException exception);
    }

    /**
     * Told when the selected key or the unresolved keys change.
     */
    public interface RaveAppDataKeysStateObserver {
        /**
         * Unlike RaveAppDataKeysStateListener, the observer is not given the rejected keys.
         */
        public void appDataKeyStateChanged(String selectedKey, List<String> unresolvedKeys);
    }

    public void setStateObserver(RaveAppDataKeysStateObserver observer);

    public void fetchCurrentState(RaveAppDataKeysStateListener listener);

    public void fetchSelected(AppDataKeyListener listener);

    public void selectKey(String key, RaveCompletionListener listener);

    /**
     * This method looks up the key of another user by Rave id and replies through the same
     * single-key listener that fetchSelected uses.
     */
    public void fetchUserKey(String raveId, AppDataKeyListener listener);
}
