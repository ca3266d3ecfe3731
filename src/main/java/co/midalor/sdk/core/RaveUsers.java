/*
 * Each call reads MidaLor.usersManager when it runs, so that field must be set first, or the call
 * throws NullPointerException.
 */
package co.midalor.sdk.core;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.core.RaveUsersManager.RaveCurrentUserObserver;

/**
 * Static pass-throughs to MidaLor.usersManager.
 */
public class RaveUsers {

    public static RaveUser getCurrent() {
        return MidaLor.usersManager.getCurrent();
    }

    /**
     * The observer's userChanged later receives the names of the changed fields.
     */
    public static void addCurrentUserObserver(RaveCurrentUserObserver observer) {
        MidaLor.usersManager.addCurrentUserObserver(observer);
    }
}
