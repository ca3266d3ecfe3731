// Stand-in for the Zendesk Support SDK 1.x: the storage behind ZendeskConfig.INSTANCE.storage().
package com.zendesk.sdk.storage;

import com.zendesk.sdk.model.access.Identity;

import java.util.HashMap;
import java.util.Map;

public class StorageStore {

    public static class SdkSettingsStorage {
        /** Settings are stored once fetched from the Zendesk server, which is not reachable here. */
        public boolean hasStoredSdkSettings() {
            return false;
        }
    }

    public static class IdentityStorage {
        private Identity identity;

        public synchronized Identity getIdentity() {
            return identity;
        }

        public synchronized void storeIdentity(Identity identity) {
            this.identity = identity;
        }
    }

    public static class RequestStorage {
        private final Map<String, Integer> commentCounts = new HashMap<String, Integer>();

        public synchronized void setCommentCount(String requestId, int commentCount) {
            commentCounts.put(requestId, commentCount);
        }
    }

    private final SdkSettingsStorage sdkSettingsStorage = new SdkSettingsStorage();
    private final IdentityStorage identityStorage = new IdentityStorage();
    private final RequestStorage requestStorage = new RequestStorage();

    public SdkSettingsStorage sdkSettingsStorage() {
        return sdkSettingsStorage;
    }

    public IdentityStorage identityStorage() {
        return identityStorage;
    }

    public RequestStorage requestStorage() {
        return requestStorage;
    }
}
