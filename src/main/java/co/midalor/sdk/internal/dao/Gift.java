/*
 * Holds one GIFT row in memory: a nullable Long id, two strings and two java.util.Date timestamps.
 * These are exposed through plain getters and setters that neither validate nor copy values.
 */
package co.midalor.sdk.internal.dao;

/**
 * Entity mapped to table "GIFT".
 */
public class Gift {

    private Long id;
    private String uuid;
    private String typeKey;
    private java.util.Date timeSent;
    private java.util.Date createAt;

    public Gift() {
    }

    /**
     * Dates are kept by reference, so changing a Date after passing it in also changes this
     * entity's value.
     */
    public Gift(Long id, String uuid, String typeKey, java.util.Date timeSent, java.util.Date createAt) {
        this.id = id;
        this.uuid = uuid;
        this.typeKey = typeKey;
        this.timeSent = timeSent;
        this.createAt = createAt;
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

    public String getTypeKey() {
        return typeKey;
    }

    public void setTypeKey(String typeKey) {
        this.typeKey = typeKey;
    }

    /**
     * The returned Date is the stored object itself, so mutating it mutates the entity.
     */
    public java.util.Date getTimeSent() {
        return timeSent;
    }

    public void setTimeSent(java.util.Date timeSent) {
        this.timeSent = timeSent;
    }

    public java.util.Date getCreateAt() {
        return createAt;
    }

    public void setCreateAt(java.util.Date createAt) {
        this.createAt = createAt;
    }

}
