/*
 * Holds one GIFT_TYPE row as eight boxed fields, so every property can be null, including the two
 * Boolean flags and the Integer syncStatus. Values go in through the constructor or setters with
 * no validation.
 */
package co.midalor.sdk.internal.dao;

/**
 * Entity mapped to table "GIFT_TYPE".
 */
public class GiftType {

    private Long id;
    private Boolean canRequest;
    private Boolean canGift;
    private String name;
    private String key;
    private java.util.Date createAt;
    private Integer syncStatus;
    private String uuid;

    public GiftType() {
    }

    /**
     * Arguments follow field order. name, key and uuid are all strings, and canRequest and canGift
     * are both Booleans, so swapped arguments compile silently.
     */
    public GiftType(Long id, Boolean canRequest, Boolean canGift, String name, String key, java.util.Date createAt, Integer syncStatus, String uuid) {
        this.id = id;
        this.canRequest = canRequest;
        this.canGift = canGift;
        this.name = name;
        this.key = key;
        this.createAt = createAt;
        this.syncStatus = syncStatus;
        this.uuid = uuid;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Returns a Boolean that may be null. Testing it directly in an if or assigning it to a
     * boolean unboxes it, which throws NullPointerException when the value is unset.
     */
    public Boolean getCanRequest() {
        return canRequest;
    }

    public void setCanRequest(Boolean canRequest) {
        this.canRequest = canRequest;
    }

    public Boolean getCanGift() {
        return canGift;
    }

    public void setCanGift(Boolean canGift) {
        this.canGift = canGift;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public java.util.Date getCreateAt() {
        return createAt;
    }

    public void setCreateAt(java.util.Date createAt) {
        this.createAt = createAt;
    }

    /**
     * The same unboxing rule applies here: assigning a null syncStatus to an int throws
     * NullPointerException.
     */
    public Integer getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(Integer syncStatus) {
        this.syncStatus = syncStatus;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

}
