// Stand-in for the Facebook Android SDK 4.x: com.facebook.AccessToken.
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {

    private static AccessToken sCurrentAccessToken;

    private final String token;
    private final String userId;
    private final Set<String> permissions;
    private final Set<String> declinedPermissions;

    /** Only the token, the user id and the permissions are read here; the rest serves refreshing, which never happens. */
    public AccessToken(String accessToken, String applicationId, String userId, Collection<String> permissions,
                       Collection<String> declinedPermissions, String accessTokenSource, Date expirationTime,
                       Date lastRefreshTime) {
        this.token = accessToken;
        this.userId = userId;
        this.permissions = permissions == null ? Collections.<String>emptySet()
                : Collections.unmodifiableSet(new HashSet<String>(permissions));
        this.declinedPermissions = declinedPermissions == null ? Collections.<String>emptySet()
                : Collections.unmodifiableSet(new HashSet<String>(declinedPermissions));
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return sCurrentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessToken oldToken;
        synchronized (AccessToken.class) {
            oldToken = sCurrentAccessToken;
            sCurrentAccessToken = accessToken;
        }
        // Trackers run at once on the calling thread here, even when the token is unchanged, while
        // the SDK sends a local broadcast only when the token differs.
        AccessTokenTracker.notifyTrackers(oldToken, accessToken);
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public Set<String> getDeclinedPermissions() {
        return declinedPermissions;
    }
}
