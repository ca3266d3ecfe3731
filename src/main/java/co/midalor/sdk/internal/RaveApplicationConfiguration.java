package co.midalor.sdk.internal;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * The application configuration sent by the server: its "control" block and the config bundle
 * (the skin zip) it names. Kept as plain values so it can be serialized to the cache file.
 */
public class RaveApplicationConfiguration implements Serializable {

    /**
     * Changing this makes cache files written before unreadable.
     */
    private static final long serialVersionUID = 1L;

    private final String control;
    private final ConfigBundle configBundle;

    public RaveApplicationConfiguration(JSONObject control, JSONObject configBundle) {
        // Kept as a string because JSONObject is not Serializable; a null control throws
        // NullPointerException.
        this.control = control.toString();
        // A missing md5 or url key becomes null.
        this.configBundle = new ConfigBundle(configBundle.optString("md5", null), configBundle.optString("url", null));
    }

    public ConfigBundle getConfigBundle() {
        return configBundle;
    }

    @Override
    public String toString() {
        return "{control=" + control + ", config_bundle=" + configBundle + "}";
    }

    public static class ConfigBundle implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String md5;
        private final String url;

        ConfigBundle(String md5, String url) {
            this.md5 = md5;
            this.url = url;
        }

        public String getMd5() {
            return md5;
        }

        public String getUrl() {
            return url;
        }

        @Override
        public String toString() {
            return "{md5=" + md5 + ", url=" + url + "}";
        }
    }
}
