// Stand-in for the Amazon In-App Purchasing SDK 2.x: com.amazon.device.iap.model.UserData.
package com.amazon.device.iap.model;

public final class UserData {

    private final String userId;
    private final String marketplace;

    public UserData(String userId, String marketplace) {
        this.userId = userId;
        this.marketplace = marketplace;
    }

    public String getUserId() {
        return userId;
    }

    public String getMarketplace() {
        return marketplace;
    }

    @Override
    public String toString() {
        return "UserData(userId=" + userId + ", marketplace=" + marketplace + ")";
    }
}
