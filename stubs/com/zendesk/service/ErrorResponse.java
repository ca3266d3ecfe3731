// Stand-in for the Zendesk Support SDK 1.x: com.zendesk.service.ErrorResponse.
package com.zendesk.service;

public class ErrorResponse {

    private final int status;
    private final String reason;
    private final String responseBody;

    public ErrorResponse(int status, String reason, String responseBody) {
        this.status = status;
        this.reason = reason;
        this.responseBody = responseBody;
    }

    /** A status of 0 means no HTTP answer was had at all. */
    public boolean isHTTPError() {
        return status > 0;
    }

    public int getStatus() {
        return status;
    }

    public String getReason() {
        return reason;
    }

    public String getResponseBody() {
        return responseBody;
    }
}
