// Stand-in for the Zendesk Support SDK 1.x: com.zendesk.sdk.network.impl.ZendeskConfig.
package com.zendesk.sdk.network.impl;

import android.content.Context;

import com.zendesk.sdk.model.access.Identity;
import com.zendesk.sdk.model.request.CustomField;
import com.zendesk.sdk.model.settings.SafeMobileSettings;
import com.zendesk.sdk.storage.StorageStore;

import java.util.List;

public enum ZendeskConfig {
    INSTANCE;

    private final StorageStore storage = new StorageStore();
    private final ProviderStore provider = new ProviderStore();
    private boolean initialized;
    private Long ticketFormId;

    /**
     * Sets the SDK up for the app. No Zendesk account is configured in this build: the providers
     * are the help desk themselves.
     */
    public void init(Context context) {
        initialized = true;
    }

    /** True once the SDK has been set up. */
    public boolean isInitialized() {
        return initialized;
    }

    public StorageStore storage() {
        return storage;
    }

    public ProviderStore provider() {
        return provider;
    }

    /** The settings from the Zendesk server, or the defaults while none are stored. */
    public SafeMobileSettings getMobileSettings() {
        SafeMobileSettings stored = storage.sdkSettingsStorage().getStoredSettings();
        return stored != null ? stored : new SafeMobileSettings();
    }

    public void setIdentity(Identity identity) {
        storage.identityStorage().storeIdentity(identity);
    }

    public Long getTicketFormId() {
        return ticketFormId;
    }

    /** Nothing here reads the config's custom fields: each request carries its own. */
    public void setCustomFields(List<CustomField> customFields) {
    }
}
