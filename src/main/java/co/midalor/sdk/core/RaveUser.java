package co.midalor.sdk.core;

import java.util.Date;

/**
 * A Rave user: the current user, a contact's user or a user fetched from the server.
 */
public interface RaveUser {

    /**
     * The account state; the server's state names map to these in upper case.
     */
    public enum RaveUserState {
        /**
         * Renaming a constant breaks the upper-case mapping from the server's state names
         * described above.
         */
        NONE,
        ANONYMOUS,
        AUTHENTICATED,
        PERSONALIZED
    }

    /**
     * The id and the platform ids below have no setters, unlike the profile fields.
     */
    public String getRaveId();

    public String getUsername();

    public void setUsername(String username);

    public String getDisplayName();

    public void setDisplayName(String displayName);

    public String getRealName();

    public void setRealName(String realName);

    public String getEmail();

    public void setEmail(String email);

    public String getGender();

    public void setGender(String gender);

    public Date getBirthdate();

    public void setBirthdate(Date birthdate);

    public String getPictureURL();

    public void setPictureURL(String pictureURL);

    public String getFacebookId();

    public String getTwitterId();

    public String getGooglePlusId();

    public String getThirdPartyId();

    public boolean isGuest();

    public RaveUserState getAccountState();
}
