// Stand-in for the Zendesk Support SDK 1.x: the providers behind ZendeskConfig.INSTANCE.provider(). Every
// provider call needs the Zendesk server, which is not reachable here, so each ends in onError.
package com.zendesk.sdk.network.impl;

import com.zendesk.sdk.model.request.CreateRequest;
import com.zendesk.sdk.model.settings.SafeMobileSettings;
import com.zendesk.sdk.model.request.UploadResponse;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import java.io.File;

public class ProviderStore {

    public static class RequestProvider {
        public void createRequest(CreateRequest request, ZendeskCallback<CreateRequest> callback) {
            callback.onError(ErrorResponse.serverUnreachable("Creating a request"));
        }
    }

    public static class UploadProvider {
        public void uploadAttachment(File file, ZendeskCallback<UploadResponse> callback) {
            callback.onError(ErrorResponse.serverUnreachable("Uploading " + file.getName()));
        }
    }

    public static class SdkSettingsProvider {
        public void getSettings(ZendeskCallback<SafeMobileSettings> callback) {
            callback.onError(ErrorResponse.serverUnreachable("Fetching settings"));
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
