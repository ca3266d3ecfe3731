/*
 * Holds one DEVICE row: a nullable Long id and two nullable strings, verifier and salt, set
 * through the constructor or setters with no checks.
 */
package co.midalor.sdk.internal.dao;

/**
 * Entity mapped to table "DEVICE".
 */
public class Device {

    private Long id;
    private String verifier;
    private String salt;

    public Device() {
    }

    /**
     * verifier and salt are strings in adjacent positions, so swapped arguments compile without
     * error.
     */
    public Device(Long id, String verifier, String salt) {
        this.id = id;
        this.verifier = verifier;
        this.salt = salt;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getVerifier() {
        return verifier;
    }

    public void setVerifier(String verifier) {
        this.verifier = verifier;
    }

    public String getSalt() {
        return salt;
    }

    public void setSalt(String salt) {
        this.salt = salt;
    }

}
