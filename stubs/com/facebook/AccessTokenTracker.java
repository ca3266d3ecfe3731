// Stand-in for the Facebook Android SDK 4.x: com.facebook.AccessTokenTracker.
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public abstract class AccessTokenTracker {

    private static final List<AccessTokenTracker> sTracking = new ArrayList<AccessTokenTracker>();

    /** A new tracker starts tracking at once. */
    public AccessTokenTracker() {
        startTracking();
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    /**
     * The tracker goes into a static list that keeps it alive, and nothing here removes it, while
     * the SDK's stopTracking does.
     */
    public void startTracking() {
        synchronized (sTracking) {
            if (!sTracking.contains(this)) {
                sTracking.add(this);
            }
        }
    }

    public boolean isTracking() {
        synchronized (sTracking) {
            return sTracking.contains(this);
        }
    }

    static void notifyTrackers(AccessToken oldAccessToken, AccessToken currentAccessToken) {
        List<AccessTokenTracker> trackers;
        synchronized (sTracking) {
            trackers = new ArrayList<AccessTokenTracker>(sTracking);
        }
        for (AccessTokenTracker tracker : trackers) {
            tracker.onCurrentAccessTokenChanged(oldAccessToken, currentAccessToken);
        }
    }
}
