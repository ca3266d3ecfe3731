// Stand-in for the Facebook Android SDK 4.x: com.facebook.share.model.AppInviteContent.
package com.facebook.share.model;

/** What an invite would carry; the stand-in's invite dialog shows none, so nothing is kept. */
public final class AppInviteContent {

    public static class Builder {
        public Builder setApplinkUrl(String applinkUrl) {
            return this;
        }

        public AppInviteContent build() {
            return new AppInviteContent();
        }
    }

    private AppInviteContent() {
    }
}
