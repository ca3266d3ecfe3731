/*
 * Data holder for one APP_DATA_KEY row: a key string plus four Boolean flags. Each flag can be
 * true, false or null. Code that reads a flag must check for null before using it as a boolean,
 * because unboxing a null throws NullPointerException.
 */
package co.midalor.sdk.internal.dao;

/**
 * Entity mapped to table "APP_DATA_KEY".
 */
public class AppDataKey {

    /**
     * The id is a nullable Long, so an object can exist without an id.
     */
    private Long id;
    private String key;
    /**
     * The four flags below are wrapper Booleans, so null is a third value distinct from false.
     */
    private Boolean selected;
    private Boolean rejected;
    private Boolean unresolved;
    private Boolean lastSelected;

    public AppDataKey() {
    }

    /**
     * Arguments follow the field order: id, key, then selected, rejected, unresolved and
     * lastSelected.
     */
    public AppDataKey(Long id, String key, Boolean selected, Boolean rejected, Boolean unresolved, Boolean lastSelected) {
        this.id = id;
        this.key = key;
        this.selected = selected;
        this.rejected = rejected;
        this.unresolved = unresolved;
        this.lastSelected = lastSelected;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Boolean getSelected() {
        return selected;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }

    public Boolean getRejected() {
        return rejected;
    }

    public void setRejected(Boolean rejected) {
        this.rejected = rejected;
    }

    public Boolean getUnresolved() {
        return unresolved;
    }

    public void setUnresolved(Boolean unresolved) {
        this.unresolved = unresolved;
    }

    public Boolean getLastSelected() {
        return lastSelected;
    }

    public void setLastSelected(Boolean lastSelected) {
        this.lastSelected = lastSelected;
    }

}
