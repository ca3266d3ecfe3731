// Stand-in for the Zendesk Support SDK 1.x: com.zendesk.sdk.attachment.AttachmentHelper.
package com.zendesk.sdk.attachment;

import android.content.Context;

import com.zendesk.belvedere.BelvedereResult;
import com.zendesk.sdk.feedback.ui.AttachmentContainerHost;
import com.zendesk.sdk.model.settings.SafeMobileSettings;

import java.util.List;

public class AttachmentHelper {

    /**
     * Shows and uploads each picked file that the mobile settings allow: attachments must be on
     * and the file no larger than the maximum size.
     */
    public static void processAndUploadSelectedFiles(List<BelvedereResult> files, ImageUploadHelper imageUploadHelper,
                                                     Context context, AttachmentContainerHost host,
                                                     SafeMobileSettings settings) {
        if (!settings.isAttachmentsEnabled()) {
            return;
        }
        for (BelvedereResult file : files) {
            if (file.getFile().length() <= settings.getMaxAttachmentSize()) {
                host.addAttachment(file.getFile());
                imageUploadHelper.uploadImage(file);
            }
        }
    }
}
