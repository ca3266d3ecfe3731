/*
 * Body of a Google+ contacts request: a GplusEntity written under the key "gplus" and an App
 * beside it.
 */
package co.midalor.sdk.internal.net.action.v2.me.pojo;

import co.midalor.sdk.internal.net.action.v2.pojo.App;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Body carrying the Google+ token and the application: {"gplus": {"token": ...}, "app": {"uuid": ...}}.
 */
public class PostGplusContactsRequestEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private GplusEntity gplusEntity;
    private App app;

    @JsonProperty("gplus")
    public GplusEntity getGplusEntity() {
        return gplusEntity;
    }

    @JsonProperty("gplus")
    public void setGplusEntity(GplusEntity gplusEntity) {
        this.gplusEntity = gplusEntity;
    }

    /**
     * Not annotated, so its JSON key comes from the getter name.
     */
    public App getApp() {
        return app;
    }

    public void setApp(App app) {
        this.app = app;
    }
}
