// Stand-in for the Zendesk Support SDK 1.x: the storage behind ZendeskConfig.INSTANCE.storage().
package com.zendesk.sdk.storage;

import com.zendesk.sdk.model.access.Identity;
import com.zendesk.sdk.model.settings.SafeMobileSettings;

public class StorageStore {

    public static class SdkSettingsStorage {
        private SafeMobileSettings settings;

        /** Settings are stored once fetched. */
        public synchronized boolean hasStoredSdkSettings() {
            return settings != null;
        }

        public synchronized SafeMobileSettings getStoredSettings() {
            return settings;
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

    /** Comment counts mark unread replies, which come from the Zendesk server: none here, so none are kept. */
    public static class RequestStorage {
        public void setCommentCount(String requestId, int commentCount) {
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
