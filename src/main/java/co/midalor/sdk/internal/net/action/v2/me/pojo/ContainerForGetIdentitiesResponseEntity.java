/*
 * Payload of GetIdentitiesResponseEntity, a list of identity strings.
 */
package co.midalor.sdk.internal.net.action.v2.me.pojo;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class ContainerForGetIdentitiesResponseEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<String> mergedIdentities;

    /**
     * The annotation on both accessors binds the JSON key merged_identities to this camel-case
     * property, for reading and for writing.
     */
    @JsonProperty("merged_identities")
    public List<String> getMergedIdentities() {
        return mergedIdentities;
    }

    @JsonProperty("merged_identities")
    public void setMergedIdentities(List<String> mergedIdentities) {
        this.mergedIdentities = mergedIdentities;
    }
}
