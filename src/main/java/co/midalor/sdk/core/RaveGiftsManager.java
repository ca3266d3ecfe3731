/*
 * Handles gifts between users. Gift types, gifts and gift requests each have cached getters and
 * update methods that report through a completion listener. Sending and requesting each come in
 * three forms, by type id, by type key and by RaveGiftType with RaveUser objects, and all three
 * report per recipient through RaveGiftResultListener. Gifts sent to contacts report per provider
 * through RaveContactGiftResult, and the share variants also return RaveShareRequest objects,
 * which attachGiftWithKey can take later.
 */
package co.midalor.sdk.core;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.core.RaveSharingManager.RaveShareRequest;

import java.util.List;

/**
 * Gifts and gift requests between users, and gifts sent along with shares.
 */
public interface RaveGiftsManager {

    /**
     * Per recipient: the ids the gift or request succeeded for, those it failed for and the
     * failure messages in the same order.
     */
    public interface RaveGiftResultListener {
        public void onComplete(List<String> succeeded, List<String> failed, List<String> errors, RaveException exception);
    }

    public interface RaveGiftKeyListener {
        public void onComplete(String giftKey, RaveException exception);
    }

    public interface RaveGiftContentListener {
        public void onComplete(String giftKey, String requestId, RaveException exception);
    }

    public interface RaveContactsGiftResultListener {
        /**
         * There is one result for each provider that the contacts were sent through.
         */
        public void onComplete(List<RaveContactGiftResult> results, RaveException exception);
    }

    public interface RaveGiftAndShareResultListener {
        public void onComplete(List<RaveShareRequest> shareRequests, List<RaveContactGiftResult> giftResults, RaveException exception);
    }

    /**
     * The external ids at one provider that a gift went to.
     */
    public static class RaveContactGiftResult {
        public final String pluginKeyName;
        public final List<String> externalIds;

        /**
         * Both fields are final, but the list is stored without a copy, so any later change the
         * caller makes to that list shows through here.
         */
        public RaveContactGiftResult(String pluginKeyName, List<String> externalIds) {
            this.pluginKeyName = pluginKeyName;
            this.externalIds = externalIds;
        }
    }

    public List<RaveGiftType> getGiftTypes();

    /**
     * A gift type can be looked up by name or by key, and the getters return the type at once
     * without a listener.
     */
    public RaveGiftType getGiftTypeByName(String giftTypeName);

    public RaveGiftType getGiftTypeByKey(String giftTypeKey);

    public void updateGiftTypes(RaveCompletionListener listener);

    public List<RaveGift> getGifts();

    public void updateGifts(RaveCompletionListener listener);

    public RaveGift getGiftById(String giftId);

    public RaveGiftRequest getGiftRequestById(String giftRequestId);

    /**
     * The first two forms take gift type and user identifiers as strings, and the third takes the
     * objects themselves.
     */
    public void sendGiftToUsersById(String giftTypeId, List<String> userIds, RaveGiftResultListener listener);

    public void sendGiftWithKeyToUsers(String giftTypeKey, List<String> userIds, RaveGiftResultListener listener);

    public void sendGiftToUsers(RaveGiftType giftType, List<RaveUser> users, RaveGiftResultListener listener);

    /**
     * Accepting, rejecting, granting and ignoring each take either the object or its id and end
     * through a completion listener.
     */
    public void acceptGift(RaveGift gift, RaveCompletionListener listener);

    public void acceptGiftById(String giftId, RaveCompletionListener listener);

    public void rejectGift(RaveGift gift, RaveCompletionListener listener);

    public void rejectGiftById(String giftId, RaveCompletionListener listener);

    public List<RaveGiftRequest> getGiftRequests();

    public void updateGiftRequests(RaveCompletionListener listener);

    /**
     * Requesting mirrors sending: there are the same three forms and the same per-recipient
     * listener.
     */
    public void requestGiftFromUsersById(String giftTypeId, List<String> userIds, RaveGiftResultListener listener);

    public void requestGiftWithKeyFromUsers(String giftTypeKey, List<String> userIds, RaveGiftResultListener listener);

    public void requestGiftFromUsers(RaveGiftType giftType, List<RaveUser> users, RaveGiftResultListener listener);

    public void grantGiftRequest(RaveGiftRequest giftRequest, RaveCompletionListener listener);

    public void grantGiftRequestById(String giftRequestId, RaveCompletionListener listener);

    public void ignoreGiftRequest(RaveGiftRequest giftRequest, RaveCompletionListener listener);

    public void ignoreGiftRequestById(String giftRequestId, RaveCompletionListener listener);

    public void sendGiftWithKeyToContacts(String giftTypeKey, List<RaveContact> contacts, RaveContactsGiftResultListener listener);

    /**
     * The share forms add a title and text and report both the share requests made and the
     * per-provider gift results; the Via form also names the provider as a string.
     */
    public void sendGiftWithKeyToContactsAndShare(String giftTypeKey, List<RaveContact> contacts, String title, String text, RaveGiftAndShareResultListener listener);

    public void sendGiftWithKeyToContactsAndShareVia(String provider, String giftTypeKey, List<RaveContact> contacts, String title, String text, RaveGiftAndShareResultListener listener);

    /**
     * It takes RaveShareRequest objects such as those that RaveGiftAndShareResultListener
     * delivers.
     */
    public void attachGiftWithKey(String giftTypeKey, List<RaveShareRequest> shareRequests, RaveCompletionListener listener);

    /**
     * Fetching and detaching are both keyed by a request id and a plugin key, and both answer with
     * a gift key.
     */
    public void fetchGiftKeyForExternalId(String requestId, String pluginKey, RaveGiftKeyListener listener);

    public void detachGiftKeyForExternalId(String requestId, String pluginKey, RaveGiftKeyListener listener);

    /**
     * It takes a share install id, the kind of value that RaveConnectPlugin.getShareInstallId
     * returns, and answers with both a gift key and a request id.
     */
    public void fetchGiftContentForShareInstall(String shareInstallId, RaveGiftContentListener listener);
}
