// Stand-in for the Zendesk Support SDK 1.x: com.zendesk.sdk.model.settings.SafeMobileSettings. Settings come
// from the Zendesk server; until some are had, the defaults apply: no attachments, no tags.
package com.zendesk.sdk.model.settings;

import java.util.Collections;
import java.util.List;

public class SafeMobileSettings {

    public boolean isAttachmentsEnabled() {
        return false;
    }

    public long getMaxAttachmentSize() {
        return 0L;
    }

    public List<String> getContactZendeskTags() {
        return Collections.emptyList();
    }
}
