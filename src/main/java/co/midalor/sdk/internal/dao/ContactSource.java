/*
 * Plain holder for one CONTACT_SOURCE row: a nullable Long id plus two nullable strings, read and
 * written through getters and setters with no checks.
 */
package co.midalor.sdk.internal.dao;

/**
 * Entity mapped to table "CONTACT_SOURCE".
 */
public class ContactSource {

    private Long id;
    private String source;
    private String userId;

    public ContactSource() {
    }

    /**
     * Argument order is id, source, userId. source and userId are both strings, so swapping them
     * still compiles.
     */
    public ContactSource(Long id, String source, String userId) {
        this.id = id;
        this.source = source;
        this.userId = userId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

}
