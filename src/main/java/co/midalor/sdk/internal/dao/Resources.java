/*
 * Holds a row id and two strings, promoImageUrl and smapleImageUrls, that ResourcesDao stores in
 * the RESOURCES table; the class only stores and returns these values.
 */
package co.midalor.sdk.internal.dao;

/**
 * Entity mapped to table "RESOURCES".
 */
public class Resources {

    private Long id;
    private String promoImageUrl;
    /**
     * Kept as a single string in one TEXT column; nothing in this class splits or parses it.
     */
    private String smapleImageUrls;

    public Resources() {
    }

    public Resources(Long id, String promoImageUrl, String smapleImageUrls) {
        this.id = id;
        this.promoImageUrl = promoImageUrl;
        this.smapleImageUrls = smapleImageUrls;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getPromoImageUrl() {
        return promoImageUrl;
    }

    public void setPromoImageUrl(String promoImageUrl) {
        this.promoImageUrl = promoImageUrl;
    }

    public String getSmapleImageUrls() {
        return smapleImageUrls;
    }

    public void setSmapleImageUrls(String smapleImageUrls) {
        this.smapleImageUrls = smapleImageUrls;
    }

}
