// Stand-in for the Zendesk Support SDK 1.x: the providers behind ZendeskConfig.INSTANCE.provider(). No Zendesk
// account is configured in this build, so the providers are the help desk themselves: the mobile
// settings are a help desk's with attachments on, created requests are kept in memory with an id
// and the e-mail of the identity that sent them, and uploaded files are kept under a token.
package com.zendesk.sdk.network.impl;

import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.model.access.Identity;
import com.zendesk.sdk.model.request.CreateRequest;
import com.zendesk.sdk.model.settings.SafeMobileSettings;
import com.zendesk.sdk.model.request.UploadResponse;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ProviderStore {

    public static class RequestProvider {
        private final List<CreateRequest> requests = new ArrayList<CreateRequest>();

        public void createRequest(CreateRequest request, ZendeskCallback<CreateRequest> callback) {
            Identity identity = ZendeskConfig.INSTANCE.storage().identityStorage().getIdentity();
            if (identity instanceof AnonymousIdentity) {
                request.setEmail(((AnonymousIdentity) identity).getEmail());
            }
            synchronized (this) {
                request.setId(String.valueOf(requests.size() + 1));
                requests.add(request);
            }
            // The callback runs before this returns, unlike the real provider, which answers
            // later, after its network call.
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
        private final Map<String, byte[]> uploads = new LinkedHashMap<String, byte[]>();

        /** Keeps the file's content under a new token, which a request then names it by. */
        public void uploadAttachment(File file, ZendeskCallback<UploadResponse> callback) {
            String token;
            try {
                byte[] content = Files.readAllBytes(file.toPath());
                synchronized (this) {
                    token = String.valueOf(uploads.size() + 1);
                    uploads.put(token, content);
                }
            } catch (IOException e) {
                callback.onError(new ErrorResponse(0, "Uploading " + file.getName() + ": " + e, ""));
                return;
            }
            callback.onSuccess(new UploadResponse(token));
        }

        /** The content uploaded under a token, or null. */
        public synchronized byte[] getUpload(String token) {
            return uploads.get(token);
        }
    }

    public static class SdkSettingsProvider {
        public void getSettings(ZendeskCallback<SafeMobileSettings> callback) {
            SafeMobileSettings settings = new SafeMobileSettings(true, 20L * 1024 * 1024); // attachments on, up to 20 MiB a file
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
