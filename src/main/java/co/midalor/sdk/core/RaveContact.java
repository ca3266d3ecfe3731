package co.midalor.sdk.core;

import java.util.List;
import java.util.Map;

/**
 * A contact of the current user, from Rave or from a connected provider.
 */
public interface RaveContact {

    public String getKey();

    public String getRaveId();

    public String getDisplayName();

    public String getPictureURL();

    /**
     * A contact can come from more than one source, so this is a list.
     */
    public List<String> getSource();

    /**
     * The contact's ids at the providers, keyed by plugin key name.
     */
    public Map<String, String> getExternalIds();

    public RaveUser getUser();

    public String getThirdPartySource();

    public boolean isEmail();

    public boolean isMidaLor();

    public boolean isFacebook();

    public boolean isGooglePlus();
}
