/*
 * Plain holder that is filled through setters and read through getters, with no checks or
 * conversions. Every field stays null until it is set, so readers must allow for null in any of
 * the four.
 */
package co.midalor.sdk.internal.net.proxy;

import co.midalor.sdk.internal.dao.Resources;

/**
 * The application as the server sends it: its resources, Twitter handle, Facebook object id and
 * image url.
 */
public class ApplicationProxy {

    /**
     * The Resources object is kept by reference as given, not copied.
     */
    private Resources resources;
    private String twitterHandle;
    private String facebookObjectId;
    private String imageUrl;

    public Resources getResources() {
        return resources;
    }

    public void setResources(Resources resources) {
        this.resources = resources;
    }

    public String getTwitterHandle() {
        return twitterHandle;
    }

    public void setTwitterHandle(String twitterHandle) {
        this.twitterHandle = twitterHandle;
    }

    public String getFacebookObjectId() {
        return facebookObjectId;
    }

    public void setFacebookObjectId(String facebookObjectId) {
        this.facebookObjectId = facebookObjectId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
