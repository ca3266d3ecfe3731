/*
 * Lists sources of contacts, each with an optional path suffix and a changeable extra-data string.
 */
package co.midalor.sdk.internal.net.action.v2.enums;

import android.text.TextUtils;

/**
 * Contacts source
 */
public enum ContactsSource {
    GG(null),
    FACEBOOK("facebook"),
    TWITTER(null),
    GPLUS("gplus"),
    CONTACTS(null);

    private String mPostfix;
    private String mExtraData;

    ContactsSource(String pPostfix) {
        this.mPostfix = pPostfix;
    }

    public String getPathWithSource(String pPath) {
        // A constant with a non-empty suffix turns contacts into contacts/ followed by the suffix,
        // while those with a null suffix return the path unchanged.
        return (!TextUtils.isEmpty(mPostfix)) ? pPath + "/" + mPostfix : pPath;
    }

    public String getExtraData() {
        return mExtraData;
    }

    /**
     * Enum constants are single shared instances, so this value is seen by every user of the
     * constant.
     */
    public void setExtraData(String pExtraData) {
        this.mExtraData = pExtraData;
    }

}
