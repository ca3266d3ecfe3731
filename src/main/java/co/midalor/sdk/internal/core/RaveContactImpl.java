package co.midalor.sdk.internal.core;

import co.midalor.sdk.core.RaveContact;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.internal.net.action.v2.me.pojo.Contact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This class represents a contact the user is connected to.
 */
public class RaveContactImpl implements RaveContact {

    private co.midalor.sdk.internal.net.action.v2.me.pojo.Contact daoContact;
    private List<String> source;
    private RaveUserImpl user;
    private String externalKey;
    private HashMap<String, String> externalIds;
    private String displayName;
    private String pictureURL;

    /**
     * Instantiates a new rave contact impl.
     * 
     * @param contact
     *            the dao contact
     */
    public RaveContactImpl(co.midalor.sdk.internal.net.action.v2.me.pojo.Contact contact) {
        super();
        this.daoContact = contact;

        // creates a pointer to the RaveUser
        this.user = new RaveUserImpl(daoContact.user);
        this.externalIds = new HashMap<String, String>();
        this.externalIds.put("Facebook", user.getFacebookId());
        this.externalIds.put("Google+", user.getGooglePlusId());
        this.externalIds.put("Twitter", user.getTwitterId());
    }

    /**
     * Instantiates a new rave contact impl.
     * 
     * @param sourceFound
     *            the thirdPartySource
     * @param externalId
     *            the externalId
     * @param name
     *            the name of the contact
     * @param imageURL
     *            the picture URL of the contact
     */
    public RaveContactImpl(String sourceFound, String externalId, String name, String imageURL) {
        super();
        source = new ArrayList<String>();
        source.add(sourceFound);
        externalIds = new HashMap<String, String>();
        externalIds.put(sourceFound, externalId);
        displayName = name;
        pictureURL = imageURL;
        externalKey = sourceFound + ":" + externalId;
    }

    /**
     * Sets the contact data.
     * 
     * @param contact
     *            the contact to set
     */
    public void setContactData(co.midalor.sdk.internal.net.action.v2.me.pojo.Contact contact) {
        this.daoContact = contact;
        if (contact != null) {
            this.user = new RaveUserImpl(daoContact.user);
            this.externalIds = new HashMap<String, String>();
            this.externalIds.put("Facebook", user.getFacebookId());
            this.externalIds.put("Google+", user.getGooglePlusId());
            this.externalIds.put("Twitter", user.getTwitterId());
        }
    }

    /**
     * Returns external ids associated with the user.
     * 
     * @return external ids associted with the user as a HashMap.
     * 
     */
    @Override
    public HashMap<String, String> getExternalIds() {
        return externalIds;
    }

    /**
     * Returns the friend&#39;s RaveUser object.
     * 
     * @return the user
     */
    @Override
    public RaveUser getUser() {
        return user;
    }

    /**
     * get value of isEmail property.
     * 
     * @return true if is email type
     */
    @Override
    public boolean isEmail() {
        return sourceContains("contacts");
    }

    /**
     * get value of isMidaLor property.
     * 
     * @return true if is rave type
     */
    @Override
    public boolean isMidaLor() {
        return sourceContains("gg");
    }

    /**
     * get value of isFacebook property.
     * 
     * @return the boolean
     */
    @Override
    public boolean isFacebook() {
        return sourceContains("facebook");
    }

    /**
     * get value of isTwitter property.
     * 
     * @return the boolean
     */
    public boolean isTwitter() {
        return sourceContains("twitter");
    }

    /**
     * get value of isGooglePlus property.
     * 
     * @return the boolean
     */
    @Override
    public boolean isGooglePlus() {
        return sourceContains("gplus");
    }

    /**
     * Returns the source. The field represents the social platform of contact.
     * 
     * @return the third party source of contact
     */
    @Override
    public String getThirdPartySource() {
        return daoContact != null ? user.getDaoUser().getThirdPartySource() : null;
    }

    /**
     * Returns the user&#39;s unique Rave ID.
     * 
     * @return string the unique id
     */
    @Override
    public String getRaveId() {
        return daoContact != null ? daoContact.user.getUuid() : null;
    }

    /**
     * Returns the contact&#39;s display name.
     * 
     * @return the display name
     */
    @Override
    public String getDisplayName() {
        return daoContact != null ? daoContact.user.getDisplayName() : displayName;
    }

    /**
     * Returns the contact&#39;s picture.
     * 
     * @return the picture url of a contact
     */

    @Override
    public String getPictureURL() {
        return daoContact != null ? daoContact.user.getPImageUrl() : pictureURL;
    }

    /**
     * Returns the source. The field represents the social platform of contact.
     * 
     * @return the third party source of contact. The private property for Internal SDK use only.
     */
    @Override
    public List<String> getSource() {
        return daoContact != null ? daoContact.source : source;
    }

    /**
     * Returns the appropriate key for this imple.
     */
    @Override
    public String getKey() {
        return daoContact != null ? daoContact.user.getUuid() : externalKey;
    }

    /**
     * Returns boolean if source contains sourceName.
     * @param sourceName the source name to check for
     * @return boolean representing contains or not
     */
    private boolean sourceContains(final String sourceName) {
        List<String> sources = getSource();
        if (sources == null) {
            return false;
        }
        if (sources.contains(sourceName)) {
            return true;
        }
        return false;
    }

}
