/*
 * Data holder for one APPLICATION row that also resolves a to-one link to a Resources row. resId
 * is the stored link. getResources loads the matching Resources row lazily through the DaoSession
 * that ApplicationDao attaches, and caches it together with the key it was loaded for.
 * setResources and getResources keep resources, resId and that cached key consistent, assigning
 * them together under the object's lock.
 */
package co.midalor.sdk.internal.dao;

import de.greenrobot.dao.DaoException;

/**
 * Entity mapped to table "APPLICATION".
 */
public class Application {

    private Long id;
    private String uuid;
    private String name;
    private String imageUrl;
    private String twitterHandle;
    private String facebookObjectId;
    private Long resId;

    /** Used to resolve relations */
    private DaoSession daoSession;

    /**
     * Cached Resources object. It is valid only while resources__resolvedKey equals resId.
     */
    private Resources resources;
    /**
     * Key that the cached resources was loaded for. When it differs from resId, the next
     * getResources call reloads.
     */
    private Long resources__resolvedKey;

    public Application() {
    }

    public Application(Long id, String uuid, String name, String imageUrl, String twitterHandle, String facebookObjectId, Long resId) {
        this.id = id;
        this.uuid = uuid;
        this.name = name;
        this.imageUrl = imageUrl;
        this.twitterHandle = twitterHandle;
        this.facebookObjectId = facebookObjectId;
        this.resId = resId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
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

    public Long getResId() {
        return resId;
    }

    public void setResId(Long resId) {
        this.resId = resId;
    }

    /** To-one relationship, resolved on first access. */
    public Resources getResources() {
        Long __key = this.resId;
        // Reloads only when nothing is cached or resId has changed. For example, after setResId(5)
        // with a cached key of 3, the next call loads id 5. A null resId leaves the cached key
        // null, so every call goes to the DAO again.
        if (resources__resolvedKey == null || !resources__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                // An entity built with a constructor and never attached through ApplicationDao has
                // no session, so the relation cannot be read.
                throw new DaoException("Entity is detached from DAO context");
            }
            ResourcesDao targetDao = daoSession.getResourcesDao();
            // The load runs outside the lock. Only the two assignments below are made together, so
            // the cached object and its key change as a pair.
            Resources resourcesNew = targetDao.load(__key);
            synchronized (this) {
                resources = resourcesNew;
                resources__resolvedKey = __key;
            }
        }
        return resources;
    }

    public void setResources(Resources resources) {
        synchronized (this) {
            this.resources = resources;
            // Keeps the foreign key in step with the object. Passing null clears resId as well.
            resId = resources == null ? null : resources.getId();
            // Marking this key as resolved stops the next getResources call from reloading the
            // object just set.
            resources__resolvedKey = resId;
        }
    }

}
