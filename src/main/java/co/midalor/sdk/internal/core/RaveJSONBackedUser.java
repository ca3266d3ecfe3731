/*
 * Exposes a JSON object as a read-only RaveUser. Getters read the server keys with optString, so a
 * missing key yields an empty string rather than null. Setters do nothing, and the Facebook,
 * Twitter, Google+, third-party, gender and birthdate getters always return null, while isGuest
 * always returns false.
 */
package co.midalor.sdk.internal.core;

import co.midalor.sdk.core.RaveUser;

import java.util.Date;

import org.json.JSONObject;

public class RaveJSONBackedUser implements RaveUser
{
    protected JSONObject userData;

    RaveJSONBackedUser(JSONObject userData)
    {
        this.userData = userData;
    }

    @Override
    public RaveUserState getAccountState()
    {
        // The state is upper-cased and looked up in the enum, so "active" maps to ACTIVE, and an
        // empty or missing state gives NONE; a value that matches no constant makes valueOf throw
        // IllegalArgumentException.
        String s = userData.optString("state");
        if (s != null && !s.isEmpty()) {
            return RaveUserState.valueOf(s.toUpperCase());
        } else {
            return RaveUserState.NONE;
        }
    }

    @Override
    public void setDisplayName(String displayName)
    {
    }

    @Override
    public String getDisplayName() {
        return userData.optString("display_name");
    }

    @Override
    public String getUsername() {
        return userData.optString("username");
    }

    @Override
    public void setUsername(String val)
    {

    }

    @Override
    public void setEmail(String email)
    {

    }

    @Override
    public void setRealName(String name)
    {

    }

    @Override
    public void setPictureURL(String url)
    {

    }

    @Override
    public void setBirthdate(Date bd)
    {

    }

    @Override
    public void setGender(String gender)
    {

    }

    @Override
    public String getEmail() {
        return userData.optString("email");
    }
    @Override
    public String getRaveId() {
        return userData.optString("uuid");
    }
    @Override
    public String getFacebookId() {
        return null;
    }
    @Override
    public String getTwitterId() {
        return null;
    }
    @Override
    public String getGooglePlusId() {
        return null;
    }
    @Override
    public String getThirdPartyId() {
        return null;
    }
    @Override
    public String getGender() {
        return null;
    }
    @Override
    public String getRealName() {
        return userData.optString("name");
    }
    @Override
    public String getPictureURL() {
        return userData.optString("profile_image_url");
    }
    @Override
    public Date getBirthdate() {
        return null;
    }
    @Override
    public boolean isGuest() {
        return false;
    }
}
