// Stand-in for the Zendesk Support SDK 1.x: com.zendesk.sdk.R, the library's resource ids, which in this build
// are the app's (res/values/zendesk.xml).
package com.zendesk.sdk;

public final class R {

    public static final class id {
        public static final int contact_fragment_attachments = com.quanevo.cc5.R.id.contact_fragment_attachments;
    }
}
