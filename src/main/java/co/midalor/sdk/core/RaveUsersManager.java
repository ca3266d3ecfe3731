/*
 * Covers the current user, with reads, refreshes, field and picture pushes, and change observers,
 * and also other users, through lookups by id, random picks and reports, plus identity and
 * account-existence checks. Asynchronous calls return void and report through the callback
 * interfaces nested here. Each callback gets its data and a RaveException in the same call.
 * getCurrent and getUserById are synchronous reads paired with the updateCurrent and
 * updateUserById refreshes.
 */
package co.midalor.sdk.core;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;

import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * The current user and other users known to Rave.
 */
public interface RaveUsersManager {

    public interface RaveUsersListener {
        public void onComplete(List<RaveUser> users, RaveException exception);
    }

    /**
     * Told which fields of the current user changed, by name ("raveId", "displayName", ...).
     */
    public interface RaveCurrentUserObserver {
        public void userChanged(Collection<String> changedFields);
    }

    public interface RaveIdentitiesListener {
        public void onComplete(List<String> identities, RaveException exception);
    }

    public interface RaveAccountExistsListener {
        /**
         * hasPassword comes with accountExists in the same call, so one lookup answers both.
         */
        public void onComplete(boolean accountExists, boolean hasPassword, RaveException exception);
    }

    /**
     * Profile fields to push for the current user; fields left null are not sent.
     */
    public static class RaveUserChanges {
        /**
         * These fields are public and can be set directly; only displayName also has a setter.
         */
        public String displayName;
        public String realName;
        public String email;
        public String gender;
        public Date birthdate;

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }
    }

    public RaveUser getCurrent();

    public void updateCurrent(RaveCompletionListener listener);

    /**
     * pushCurrent takes no argument, unlike pushUserChanges, which takes a RaveUserChanges.
     */
    public void pushCurrent(RaveCompletionListener listener);

    public void pushUserChanges(RaveUserChanges changes, RaveCompletionListener listener);

    public void pushProfilePicture(String imageURL, RaveCompletionListener listener);

    public void reportUser(String raveId, String report, RaveCompletionListener listener);

    public void reportUser(String raveId, RaveCompletionListener listener);

    public void fetchRandomUsersForApplication(RaveUsersListener listener);

    /**
     * Overloads go from no arguments, to an application id, to an application id with a social
     * flag and a result limit.
     */
    public void fetchRandomUsersForApplication(String applicationId, RaveUsersListener listener);

    public void fetchRandomUsersForApplication(String applicationId, boolean social, int limit, RaveUsersListener listener);

    public RaveUser getUserById(String raveId);

    public void updateUserById(String raveId, RaveCompletionListener listener);

    /**
     * AccessTokenListener comes from the core package instead of being nested here like the other
     * callbacks.
     */
    public void fetchAccessToken(AccessTokenListener listener);

    public void fetchIdentities(RaveIdentitiesListener listener);

    public void fetchIdentitiesForApplication(RaveIdentitiesListener listener);

    public void checkThirdPartyAccountExists(String email, RaveAccountExistsListener listener);

    public void checkAccountExists(String email, RaveAccountExistsListener listener);

    /**
     * Observers are added and removed by reference through the pair of calls here.
     */
    public void addCurrentUserObserver(RaveCurrentUserObserver observer);

    public void removeCurrentUserObserver(RaveCurrentUserObserver observer);
}
