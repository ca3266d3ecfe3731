package co.midalor.sdk.core;

/**
 * The language and region the user's account settings follow.
 */
public class RaveLocale {
    /**
     * Both fields are final and set only in the constructor, so a locale never changes once built.
     */
    private final String language;
    private final String region;

    public RaveLocale(String language, String region) {
        this.language = language;
        this.region = region;
    }

    public String getLanguage() {
        return language;
    }

    public String getRegion() {
        return region;
    }
}
