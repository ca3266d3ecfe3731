/*
 * Holds one application uuid, read and written under the JSON key "uuid" by an annotated getter
 * and setter.
 */
package co.midalor.sdk.internal.net.action.v2.pojo;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The application a request is made for.
 */
public class App implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts null until it is set.
     */
    private String mUUID;

    @JsonProperty("uuid")
    public String getUUID() {
        return mUUID;
    }

    @JsonProperty("uuid")
    public void setUUID(String uuid) {
        mUUID = uuid;
    }
}
