/*
 * Jackson request body for adding contacts: three string lists of usernames, e-mails and uuids,
 * plus a source string. Each is set and read through plain accessors with no checks, and the
 * class-level NON_NULL setting drops any null field from the JSON.
 */
package co.midalor.sdk.internal.net.action.v2.me.pojo;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Contacts to add, given by usernames, e-mails or uuids, with the source they come from. Lists
 * left unset are not sent.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class PostContactsRequestEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The lists are stored as given, so a later change to the caller's list changes what is sent.
     */
    private List<String> usernames;
    private List<String> emails;
    private List<String> uuids;
    private String source;

    public List<String> getUsernames() {
        return usernames;
    }

    public void setUsernames(List<String> usernames) {
        this.usernames = usernames;
    }

    public List<String> getEmails() {
        return emails;
    }

    public void setEmails(List<String> emails) {
        this.emails = emails;
    }

    /**
     * Pins the JSON key to "uuids" whatever Jackson would derive from the all-capitals getter
     * name.
     */
    @JsonProperty("uuids")
    public List<String> getUUIDS() {
        return uuids;
    }

    /**
     * Carries the same key as the getter so that reading and writing agree.
     */
    @JsonProperty("uuids")
    public void setUUIDS(List<String> uuids) {
        this.uuids = uuids;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
