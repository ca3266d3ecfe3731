/*
 * Holds one LEADERBOARD row: a nullable id, three strings, five Integer values and one Boolean,
 * all boxed so any of them may be null. The class only stores and returns values and computes
 * nothing.
 */
package co.midalor.sdk.internal.dao;

/**
 * Entity mapped to table "LEADERBOARD".
 */
public class Leaderboard {

    private Long id;
    private String key;
    private String name;
    private String description;
    private Integer sorter;
    private Integer highScore;
    private Integer globalPosition;
    private Integer contactsPosition;
    private Integer entries;
    private Boolean isAsc;

    public Leaderboard() {
    }

    /**
     * Takes ten positional arguments in field order. sorter, highScore, globalPosition,
     * contactsPosition and entries are five adjacent Integers, so swapping any two compiles and
     * silently stores each value under the wrong property.
     */
    public Leaderboard(Long id, String key, String name, String description, Integer sorter, Integer highScore, Integer globalPosition, Integer contactsPosition, Integer entries, Boolean isAsc) {
        this.id = id;
        this.key = key;
        this.name = name;
        this.description = description;
        this.sorter = sorter;
        this.highScore = highScore;
        this.globalPosition = globalPosition;
        this.contactsPosition = contactsPosition;
        this.entries = entries;
        this.isAsc = isAsc;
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

    /**
     * May return null, so code that adds to or compares the value as an int must check first, or
     * unboxing throws NullPointerException.
     */
    public Integer getHighScore() {
        return highScore;
    }

    public void setHighScore(Integer highScore) {
        this.highScore = highScore;
    }

    public Integer getGlobalPosition() {
        return globalPosition;
    }

    public void setGlobalPosition(Integer globalPosition) {
        this.globalPosition = globalPosition;
    }

    public Integer getContactsPosition() {
        return contactsPosition;
    }

    public void setContactsPosition(Integer contactsPosition) {
        this.contactsPosition = contactsPosition;
    }

    public Integer getEntries() {
        return entries;
    }

    public void setEntries(Integer entries) {
        this.entries = entries;
    }

    /**
     * Returns the boxed flag, so null is a third state besides true and false, and if (getIsAsc())
     * throws NullPointerException when it is null.
     */
    public Boolean getIsAsc() {
        return isAsc;
    }

    public void setIsAsc(Boolean isAsc) {
        this.isAsc = isAsc;
    }

}
