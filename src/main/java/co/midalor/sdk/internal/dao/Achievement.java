/*
 * Plain data holder for one row of the ACHIEVEMENT table, filled and read column by column by
 * AchievementDao. Every field is a wrapper type, so a NULL column stays null instead of turning
 * into 0 or false.
 */
package co.midalor.sdk.internal.dao;

/**
 * Entity mapped to table "ACHIEVEMENT".
 */
public class Achievement {

    /**
     * Row id. It is null until the row is inserted, and then AchievementDao writes the row id that
     * SQLite assigned back here.
     */
    private Long id;
    /**
     * Stored in a column declared UNIQUE, so two saved achievements cannot share the same key.
     */
    private String key;
    /**
     * Saved as 1 or 0 in an INTEGER column. A null value is stored as NULL rather than as false.
     */
    private Boolean unlocked;
    private String uuid;
    private String name;
    private String description;
    private Integer sorter;
    private String imageUrl;

    public Achievement() {
    }

    /**
     * The argument order matches the column order that AchievementDao.readEntity passes, offsets 0
     * through 7.
     */
    public Achievement(Long id, String key, Boolean unlocked, String uuid, String name, String description, Integer sorter, String imageUrl) {
        this.id = id;
        this.key = key;
        this.unlocked = unlocked;
        this.uuid = uuid;
        this.name = name;
        this.description = description;
        this.sorter = sorter;
        this.imageUrl = imageUrl;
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

    public Boolean getUnlocked() {
        return unlocked;
    }

    public void setUnlocked(Boolean unlocked) {
        this.unlocked = unlocked;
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getSorter() {
        return sorter;
    }

    public void setSorter(Integer sorter) {
        this.sorter = sorter;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

}
