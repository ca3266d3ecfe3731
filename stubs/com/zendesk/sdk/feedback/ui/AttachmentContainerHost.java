// Stand-in for the Zendesk Support SDK 1.x: com.zendesk.sdk.feedback.ui.AttachmentContainerHost.
package com.zendesk.sdk.feedback.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendesk.sdk.attachment.ImageUploadHelper;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/** A row per attached file; tapping a row removes it while attachments are deletable. */
public class AttachmentContainerHost extends LinearLayout {

    public interface AttachmentContainerListener {
        void attachmentRemoved(File file);
    }

    private final Map<File, TextView> rows = new LinkedHashMap<File, TextView>();
    private AttachmentContainerListener listener;
    private boolean deletable = true;

    public AttachmentContainerHost(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public AttachmentContainerHost(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /** Upload state lives in the helper; the rows only show the files. */
    public void setState(ImageUploadHelper imageUploadHelper) {
    }

    public void setAttachmentContainerListener(AttachmentContainerListener listener) {
        this.listener = listener;
    }

    public void addAttachment(final File file) {
        if (rows.containsKey(file)) {
            return;
        }
        TextView row = new TextView(getContext());
        row.setText(file.getName());
        row.setAlpha(0.5f);
        row.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deletable) {
                    removeAttachment(file);
                    if (listener != null) {
                        listener.attachmentRemoved(file);
                    }
                }
            }
        });
        rows.put(file, row);
        addView(row);
    }

    public void setAttachmentUploaded(File file) {
        TextView row = rows.get(file);
        if (row != null) {
            row.setAlpha(1f);
        }
    }

    public void removeAttachment(File file) {
        TextView row = rows.remove(file);
        if (row != null) {
            removeView(row);
        }
    }

    public void setAttachmentsDeletable(boolean deletable) {
        this.deletable = deletable;
    }
}
