// Stand-in for the Zendesk Support SDK 1.x: the providers behind ZendeskConfig.INSTANCE.provider(). No Zendesk
// account is configured in this build, so the providers are the help desk themselves: the mobile
// settings are the defaults, created requests are kept in memory with an id, and uploads, which
// need the Zendesk server, end in onError.
package com.zendesk.sdk.network.impl;

import com.zendesk.sdk.model.request.CreateRequest;
import com.zendesk.sdk.model.settings.SafeMobileSettings;
import com.zendesk.sdk.model.request.UploadResponse;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ProviderStore {

    public static class RequestProvider {
        private final List<CreateRequest> requests = new ArrayList<CreateRequest>();

        public void createRequest(CreateRequest request, ZendeskCallback<CreateRequest> callback) {
            synchronized (this) {
                request.setId(String.valueOf(requests.size() + 1));
                requests.add(request);
            }
            callback.onSuccess(request);
        }

        /** The requests created so far, oldest first. */
        public void getAllRequests(ZendeskCallback<List<CreateRequest>> callback) {
            List<CreateRequest> all;
            synchronized (this) {
                all = new ArrayList<CreateRequest>(requests);
            }
            callback.onSuccess(all);
        }
    }

    public static class UploadProvider {
        public void uploadAttachment(File file, ZendeskCallback<UploadResponse> callback) {
            callback.onError(ErrorResponse.serverUnreachable("Uploading " + file.getName()));
        }
    }

    public static class SdkSettingsProvider {
        public void getSettings(ZendeskCallback<SafeMobileSettings> callback) {
            SafeMobileSettings settings = new SafeMobileSettings();
            ZendeskConfig.INSTANCE.storage().sdkSettingsStorage().setStoredSettings(settings);
            callback.onSuccess(settings);
        }
    }

    private final SdkSettingsProvider sdkSettingsProvider = new SdkSettingsProvider();
    private final RequestProvider requestProvider = new RequestProvider();
    private final UploadProvider uploadProvider = new UploadProvider();

    public SdkSettingsProvider sdkSettingsProvider() {
        return sdkSettingsProvider;
    }

    public RequestProvider requestProvider() {
        return requestProvider;
    }

    public UploadProvider uploadProvider() {
        return uploadProvider;
    }
}
