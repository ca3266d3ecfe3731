// Stand-in for the Zendesk Support SDK 1.x: the storage behind ZendeskConfig.INSTANCE.storage().
package com.zendesk.sdk.storage;

import com.zendesk.sdk.model.access.Identity;
import com.zendesk.sdk.model.settings.SafeMobileSettings;

import java.util.HashMap;
import java.util.Map;

public class StorageStore {

    public static class SdkSettingsStorage {
        private SafeMobileSettings settings;

        /** Settings are stored once fetched. */
        public synchronized boolean hasStoredSdkSettings() {
            return settings != null;
        }

        public synchronized void setStoredSettings(SafeMobileSettings settings) {
            this.settings = settings;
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
