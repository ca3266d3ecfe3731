/*
 * Entity for one ACTIVITY row. Its only field is the nullable row id that ActivityDao binds and
 * reads.
 */
package co.midalor.sdk.internal.dao;

/**
 * Entity mapped to table "ACTIVITY".
 */
public class Activity {

    private Long id;

    public Activity() {
    }

    public Activity(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

}
