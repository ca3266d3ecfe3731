// Stand-in for the Zendesk Support SDK 1.x: com.zendesk.sdk.model.request.UploadResponse
// (the server's answer to an upload: the token a request refers to the file by).
package com.zendesk.sdk.model.request;

public class UploadResponse {

    private final String token;

    public UploadResponse(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
