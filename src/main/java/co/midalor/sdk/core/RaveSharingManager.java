/*
 * Fixed-network posts (tweet, Facebook, Google+) report through a RaveCompletionListener. Contact
 * shares report through a RaveShareRequestsListener with a list of RaveShareRequest results. share
 * names no plugin, while shareVia takes a plugin key name. A share install's external id is kept
 * per plugin key, and can be read and cleared.
 */
package co.midalor.sdk.core;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;

import java.util.List;

/**
 * Posting and sharing to the user's contacts through the connect plugins.
 */
public interface RaveSharingManager {

    /**
     * The requests one plugin made for a share and the external ids of the users they went to.
     */
    public static class RaveShareRequest {
        private final String pluginKeyName;
        private final List<String> requestIds;
        private final List<String> userIds;

        /**
         * Fields are final with no setters, but the lists are kept by reference as passed, so
         * later changes made by the caller show through the getters.
         */
        public RaveShareRequest(String pluginKeyName, List<String> requestIds, List<String> userIds) {
            this.pluginKeyName = pluginKeyName;
            this.requestIds = requestIds;
            this.userIds = userIds;
        }

        public String getPluginKeyName() {
            return pluginKeyName;
        }

        public List<String> getRequestIds() {
            return requestIds;
        }

        public List<String> getUserIds() {
            return userIds;
        }
    }

    public interface RaveShareRequestsListener {
        /**
         * Gets the share results and an exception in one call, so it must check both arguments.
         */
        public void onComplete(List<RaveShareRequest> shareRequests, RaveException exception);
    }

    public void tweet(String message, RaveCompletionListener listener);

    public void tweetWithImage(String message, String pictureUrl, RaveCompletionListener listener);

    public void postToFacebook(String message, RaveCompletionListener listener);

    public void postToFacebookWithImage(String message, String pictureUrl, RaveCompletionListener listener);

    public void postToGooglePlusWithImage(String message, String pictureUrl, RaveCompletionListener listener);

    /**
     * Both share calls take contacts, a message and a link; shareVia adds the plugin key name
     * ahead of them.
     */
    public void share(List<RaveContact> contacts, String message, String link, RaveShareRequestsListener listener);

    public void shareVia(String pluginKeyName, List<RaveContact> contacts, String message, String link, RaveShareRequestsListener listener);

    /**
     * Reads the external id stored for a share install under this plugin key;
     * clearExternalIdForShareInstall drops it for the same key.
     */
    public String getExternalIdForShareInstall(String pluginKeyName);

    public void clearExternalIdForShareInstall(String pluginKeyName);
}
