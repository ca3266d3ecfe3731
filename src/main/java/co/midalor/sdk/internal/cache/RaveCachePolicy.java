package co.midalor.sdk.internal.cache;

import android.content.Context;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.internal.core.RaveCoreAppDataKeys;

/**
 * Decides when the locally cached user data is dropped: cached data stays valid across starts and
 * logins, and is cleared when the user logs out or another user takes over.
 */
public class RaveCachePolicy {

    public RaveCachePolicy(Context context) {
    }

    public void onRaveInit() {
        // The cache of the last session is kept; the login system decides whose it is.
    }

    public void onLogin() {
        // A login of the same user keeps the cache; a new user goes through resetForNewUser.
    }

    public void onLogout() {
        // Clears every row, the current user's included, unlike resetForNewUser.
        MidaLor.getManager().getMeManager().getCache().clear();
        ((RaveCoreAppDataKeys) MidaLor.appDataKeysManager).clearCache();
    }

    /**
     * Keeps only the new current user's own row, which has just been stored. The app data keys go
     * too, so the previous user's selected key is not pushed to the new user.
     */
    public void resetForNewUser() {
        // Must run after the new user is current, since the row kept is the one of
        // getCurrentUser().
        MidaLor.getManager().getMeManager().getCache().clearExcept(MidaLor.getCurrentUser().getRaveId());
        ((RaveCoreAppDataKeys) MidaLor.appDataKeysManager).clearCache();
    }
}
