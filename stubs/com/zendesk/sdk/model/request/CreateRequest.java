// Stand-in for the Zendesk Support SDK 1.x: com.zendesk.sdk.model.request.CreateRequest (the ticket a user sends).
package com.zendesk.sdk.model.request;

import java.util.List;
import java.util.Map;

public class CreateRequest {

    private String id;
    private String subject;
    private String description;
    private String email;
    private Long ticketFormId;
    private List<CustomField> customFields;
    private Map<String, String> metadata;
    private List<String> tags;
    private List<String> attachments;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setTicketFormId(Long ticketFormId) {
        this.ticketFormId = ticketFormId;
    }

    public void setCustomFields(List<CustomField> customFields) {
        this.customFields = customFields;
    }

    public void setMetadata(Map<String, String> metadata) {
        this.metadata = metadata;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public List<String> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<String> attachments) {
        this.attachments = attachments;
    }
}
