// Stand-in for the Zendesk Support SDK 1.x: com.zendesk.sdk.model.settings.SafeMobileSettings. Settings come
// from the Zendesk server; until some are had, the defaults apply: no attachments, no tags.
package com.zendesk.sdk.model.settings;

import java.util.Collections;
import java.util.List;

public class SafeMobileSettings {

    private final boolean attachmentsEnabled;
    private final long maxAttachmentSize;

    public SafeMobileSettings() {
        this(false, 0L);
    }

    public SafeMobileSettings(boolean attachmentsEnabled, long maxAttachmentSize) {
        this.attachmentsEnabled = attachmentsEnabled;
        this.maxAttachmentSize = maxAttachmentSize;
    }

    public boolean isAttachmentsEnabled() {
        return attachmentsEnabled;
    }

    public long getMaxAttachmentSize() {
        return maxAttachmentSize;
    }

    public List<String> getContactZendeskTags() {
        return Collections.emptyList();
    }
}
