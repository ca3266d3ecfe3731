/*
 * Wraps a FacebookEntity as the body of a Facebook contacts request, under the JSON key
 * "facebook", through a getter and setter annotated alike.
 */
package co.midalor.sdk.internal.net.action.v2.me.pojo;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Body carrying the Facebook token: {"facebook": {"token": ..., "ga_version": ...}}.
 */
public class PostFacebookContactsRequestEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private FacebookEntity facebookEntity;

    @JsonProperty("facebook")
    public FacebookEntity getFacebookEntity() {
        return facebookEntity;
    }

    @JsonProperty("facebook")
    public void setFacebookEntity(FacebookEntity facebookEntity) {
        this.facebookEntity = facebookEntity;
    }
}
