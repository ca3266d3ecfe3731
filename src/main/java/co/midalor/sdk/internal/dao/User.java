/*
 * Holds one row of the USER table as a plain object and, once attached, also acts on its own row.
 * UserDao builds instances through the 24-argument constructor when reading a cursor and attaches
 * them with __setDaoSession, which stores the session and derives myDao from it. The active
 * methods delete, update and refresh forward to myDao and throw DaoException while no DAO is set.
 * getUserApplications loads the user's UserApplication rows on first call, using id as the USER_ID
 * value, and keeps that list in userApplications for later calls.
 */
package co.midalor.sdk.internal.dao;

import de.greenrobot.dao.DaoException;

import java.util.ArrayList;
import java.util.List;

/**
 * Entity mapped to table "USER".
 */
public class User {

    /**
     * Primary key, null until the row is inserted; UserDao.updateKeyAfterInsert then sets it to
     * the SQLite row id, and getUserApplications uses it as the USER_ID to match.
     */
    private Long id;
    private String uuid;
    /**
     * Nullable wrapper: UserDao writes null as a NULL column and reads a NULL column back as null,
     * not 0.
     */
    private Integer kind;
    private String username;
    private String name;
    private String displayName;
    private String usernameState;
    private String email;
    private String fbUid;
    private String gplusUid;
    private String twUid;
    private String thirdPartyId;
    private String thirdPartySource;
    private String state;
    private String gender;
    /**
     * The three dates are stored by UserDao as epoch milliseconds and rebuilt with new Date(long),
     * so any time zone is lost and only the instant is kept.
     */
    private java.util.Date birthdate;
    private java.util.Date createAt;
    private java.util.Date updateAt;
    private String pImageUrl;
    private String pImageSource;
    /**
     * Stored as 1 or 0 by UserDao; a NULL column stays null here rather than becoming false.
     */
    private Boolean isConfirmed;
    private Boolean isHasPassword;
    private String sourceGameId;
    private String sourcePublisherId;

    /** Used to resolve relations */
    private DaoSession daoSession;

    /** Used for active entity operations. */
    private UserDao myDao;

    /**
     * Cache for the to-many relation; null means not loaded yet, and a loaded empty result is an
     * empty list, not null.
     */
    private List<UserApplication> userApplications;

    public User() {
    }

    /**
     * Parameter order must match column positions 0 to 23 in UserDao.readEntity and
     * UserDao.Properties; reordering one without the others would put values into the wrong
     * fields.
     */
    public User(Long id, String uuid, Integer kind, String username, String name, String displayName, String usernameState, String email, String fbUid, String gplusUid, String twUid, String thirdPartyId, String thirdPartySource, String state, String gender, java.util.Date birthdate, java.util.Date createAt, java.util.Date updateAt, String pImageUrl, String pImageSource, Boolean isConfirmed, Boolean isHasPassword, String sourceGameId, String sourcePublisherId) {
        this.id = id;
        this.uuid = uuid;
        this.kind = kind;
        this.username = username;
        this.name = name;
        this.displayName = displayName;
        this.usernameState = usernameState;
        this.email = email;
        this.fbUid = fbUid;
        this.gplusUid = gplusUid;
        this.twUid = twUid;
        this.thirdPartyId = thirdPartyId;
        this.thirdPartySource = thirdPartySource;
        this.state = state;
        this.gender = gender;
        this.birthdate = birthdate;
        this.createAt = createAt;
        this.updateAt = updateAt;
        this.pImageUrl = pImageUrl;
        this.pImageSource = pImageSource;
        this.isConfirmed = isConfirmed;
        this.isHasPassword = isHasPassword;
        this.sourceGameId = sourceGameId;
        this.sourcePublisherId = sourcePublisherId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // myDao follows the session: passing null detaches the entity, after which delete, update
        // and refresh throw DaoException.
        myDao = daoSession != null ? daoSession.getUserDao() : null;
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

    public Integer getKind() {
        return kind;
    }

    public void setKind(Integer kind) {
        this.kind = kind;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getUsernameState() {
        return usernameState;
    }

    public void setUsernameState(String usernameState) {
        this.usernameState = usernameState;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFbUid() {
        return fbUid;
    }

    public void setFbUid(String fbUid) {
        this.fbUid = fbUid;
    }

    public String getGplusUid() {
        return gplusUid;
    }

    public void setGplusUid(String gplusUid) {
        this.gplusUid = gplusUid;
    }

    public String getTwUid() {
        return twUid;
    }

    public void setTwUid(String twUid) {
        this.twUid = twUid;
    }

    public String getThirdPartyId() {
        return thirdPartyId;
    }

    public void setThirdPartyId(String thirdPartyId) {
        this.thirdPartyId = thirdPartyId;
    }

    public String getThirdPartySource() {
        return thirdPartySource;
    }

    public void setThirdPartySource(String thirdPartySource) {
        this.thirdPartySource = thirdPartySource;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public java.util.Date getBirthdate() {
        return birthdate;
    }

    public void setBirthdate(java.util.Date birthdate) {
        this.birthdate = birthdate;
    }

    public java.util.Date getCreateAt() {
        return createAt;
    }

    public void setCreateAt(java.util.Date createAt) {
        this.createAt = createAt;
    }

    public java.util.Date getUpdateAt() {
        return updateAt;
    }

    public void setUpdateAt(java.util.Date updateAt) {
        this.updateAt = updateAt;
    }

    public String getPImageUrl() {
        return pImageUrl;
    }

    public void setPImageUrl(String pImageUrl) {
        this.pImageUrl = pImageUrl;
    }

    public String getPImageSource() {
        return pImageSource;
    }

    public void setPImageSource(String pImageSource) {
        this.pImageSource = pImageSource;
    }

    public Boolean getIsConfirmed() {
        return isConfirmed;
    }

    public void setIsConfirmed(Boolean isConfirmed) {
        this.isConfirmed = isConfirmed;
    }

    public Boolean getIsHasPassword() {
        return isHasPassword;
    }

    public void setIsHasPassword(Boolean isHasPassword) {
        this.isHasPassword = isHasPassword;
    }

    public String getSourceGameId() {
        return sourceGameId;
    }

    public void setSourceGameId(String sourceGameId) {
        this.sourceGameId = sourceGameId;
    }

    public String getSourcePublisherId() {
        return sourcePublisherId;
    }

    public void setSourcePublisherId(String sourcePublisherId) {
        this.sourcePublisherId = sourcePublisherId;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<UserApplication> getUserApplications() {
        // Once the list is cached it is returned even if the entity was later detached; the
        // session check below only guards the first load.
        if (userApplications == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            // The query runs outside the lock, so two threads may both hit the database on first
            // access.
            UserApplicationDao targetDao = daoSession.getUserApplicationDao();
            // A copy, since the query gives an immutable list when empty and saveFriends adds to it.
            List<UserApplication> userApplicationsNew = new ArrayList<UserApplication>(targetDao._queryUser_UserApplications(id));
            // Only the first list to arrive is stored; a thread that loses the race drops its own
            // result and returns the stored one.
            synchronized (this) {
                if(userApplications == null) {
                    userApplications = userApplicationsNew;
                }
            }
        }
        return userApplications;
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // Same guard as in update and refresh: without a DAO there is no table to act on.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
        // Deletes by this entity's key, so id must already be set from an insert or a load.
        myDao.delete(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
        // Writes every column from the current field values, matched by id.
        myDao.update(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
        // Re-reads the row by id and overwrites all fields in place.
        myDao.refresh(this);
    }

}
