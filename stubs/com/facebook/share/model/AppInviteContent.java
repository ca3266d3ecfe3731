// Stand-in for the Facebook Android SDK 4.x: com.facebook.share.model.AppInviteContent.
package com.facebook.share.model;

public final class AppInviteContent {

    public static class Builder {
        private String applinkUrl;

        public Builder setApplinkUrl(String applinkUrl) {
            this.applinkUrl = applinkUrl;
            return this;
        }

        public AppInviteContent build() {
            return new AppInviteContent(applinkUrl);
        }
    }

    private final String applinkUrl;

    private AppInviteContent(String applinkUrl) {
        this.applinkUrl = applinkUrl;
    }
}
