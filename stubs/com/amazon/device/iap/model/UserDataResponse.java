// Stand-in for the Amazon In-App Purchasing SDK 2.x: com.amazon.device.iap.model.UserDataResponse.
package com.amazon.device.iap.model;

public final class UserDataResponse {

    /**
     * There is only SUCCESSFUL here, while the SDK's status also has FAILED and NOT_SUPPORTED.
     */
    public enum RequestStatus {
        SUCCESSFUL
    }

    private final RequestId requestId;
    private final RequestStatus requestStatus;
    private final UserData userData;

    public UserDataResponse(RequestId requestId, RequestStatus requestStatus, UserData userData) {
        this.requestId = requestId;
        this.requestStatus = requestStatus;
        this.userData = userData;
    }

    public RequestId getRequestId() {
        return requestId;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public UserData getUserData() {
        return userData;
    }
}
