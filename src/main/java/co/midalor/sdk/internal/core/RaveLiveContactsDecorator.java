package co.midalor.sdk.internal.core;

/**
 * Decides from live data whether a plugin's contacts need syncing, in place of the update
 * interval.
 */
public interface RaveLiveContactsDecorator {

    public interface NeedsSyncCallback {
        public void needsSync(boolean needed);
    }

    /**
     * Answers through the callback, so the check may finish later.
     */
    public void checkNeedsSync(NeedsSyncCallback callback);
}
