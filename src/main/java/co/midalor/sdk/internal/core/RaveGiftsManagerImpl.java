/*
 * Implements the gifts API by turning calls into either cached reads or server work. Lookups such
 * as getGifts and getGiftTypeByKey read cached DAO objects from the MidaLor managers and wrap each
 * one in a new Rave*Impl. Update, send and request methods register an IOperationCallback on the
 * shared me, application or common manager and then start the operation, so the callback is always
 * set just before the call it serves. Accept, reject, grant and ignore first remove the cached
 * entry and then queue a JSON PUT or DELETE against /me/gifts or /me/requests. The share-and-gift
 * methods chain sharing, external gifting and gift attachment, and every listener call goes
 * through a wrapper that logs anything the listener throws instead of letting it propagate.
 */
package co.midalor.sdk.internal.core;

import android.content.Context;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.core.RaveContact;
import co.midalor.sdk.core.RaveGift;
import co.midalor.sdk.core.RaveGiftRequest;
import co.midalor.sdk.core.RaveGiftType;
import co.midalor.sdk.core.RaveGiftsManager;
import co.midalor.sdk.core.RaveSharingManager;
import co.midalor.sdk.core.RaveSharingManager.RaveShareRequest;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.internal.IOperationManager;
import co.midalor.sdk.internal.dao.Gift;
import co.midalor.sdk.internal.dao.GiftRequest;
import co.midalor.sdk.internal.dao.GiftType;
import co.midalor.sdk.internal.net.RaveServerGateway;
import co.midalor.sdk.internal.net.action.v2.me.pojo.ContainerForSendExternalGiftResponseEntity;
import co.midalor.sdk.internal.net.action.v2.me.pojo.ContainerForSendOrRequestGiftResponseEntity;
import co.midalor.sdk.internal.net.action.v2.pojo.ContainerForGetAndDeleteGiftContentResponseEntity;
import co.midalor.util.logger.RaveLog;

import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every public method except the constructor begins with assertInitialized, so no manager, cache
 * or gateway is touched before initialization.
 */
public class RaveGiftsManagerImpl
        extends RaveCoreSupport
        implements RaveGiftsManager {
    /**
     * Used as the log tag for every message here and passed to callSafely and
     * createCompletionCallback, so all gift logging shares one tag.
     */
    protected static final String TAG = "RaveGiftsManager";
    /**
     * String.format puts the gift id in place of %s, so id abc becomes /me/gifts/abc. Accepting a
     * gift sends a PUT to this path and rejecting it sends a DELETE.
     */
    private static final String PATH_ME_GIFTS = "/me/gifts/%s";
    /**
     * Same scheme for gift requests, so request id r1 becomes /me/requests/r1. Granting sends a
     * PUT with a body and ignoring sends a DELETE with none.
     */
    private static final String PATH_ME_REQUESTS = "/me/requests/%s";

    /**
     * Highest recipient count allowed per send or request call. A list of 20 passes and a list of
     * 21 is rejected before any callback is registered or any server work starts. The rejection
     * messages spell out 20 on their own, so they have to be edited together with this value.
     */
    private static final int GIFT_LIMIT = 20;

    public RaveGiftsManagerImpl(Context context) {
        super(context);
    }

    /**
     * Sends a gift result to a RaveGiftResultListener. It does nothing when the listener is null
     * and logs, without rethrowing, anything the listener throws, so a faulty listener cannot
     * break the calling method. The over-limit rejections use it with all three lists null and
     * only the exception set.
     */
    protected void callSafely(String tag, List<String> successResults, List<String> failedResults, List<String> errors, RaveGiftResultListener listener, RaveException e) {
        if (listener != null) {
            try {
                listener.onComplete(successResults, failedResults, errors, e);
            } catch (Throwable t) {
                RaveLog.e(tag, "Error calling onComplete for listener " + listener.getClass().getName(), t);
            }
        }
    }

    /**
     * Same guard for a RaveGiftContentListener. fetchGiftContentForShareInstall uses it both for a
     * fetched key and for the all-null answer when no request id is known for the share install.
     */
    protected void callSafely(String tag, String giftId, String giftRequestId, RaveGiftContentListener listener, RaveException e) {
        if (listener != null) {
            try {
                listener.onComplete(giftId, giftRequestId, e);
            } catch (Throwable t) {
                RaveLog.e(tag, "Error calling onComplete for listener " + listener.getClass().getName(), t);
            }
        }
    }

    /**
     * Same guard for contact gifting results. On the over-limit rejection giftResults is null and
     * only the exception carries the outcome.
     */
    protected void callSafely(String tag,
            List<RaveContactGiftResult> giftResults,
            RaveContactsGiftResultListener listener,
            RaveException exception) {
        if (listener != null) {
            try {
                listener.onComplete(giftResults,exception);
            } catch (Throwable t) {
                RaveLog.e(tag, "Error calling onComplete for listener " + listener.getClass().getName(), t);
            }
        }
    }
    /**
     * Same guard for the combined share-and-gift listener. shareRequests can be present while
     * giftResults is null, which happens when sharing fails before any gifting is attempted.
     */
    protected void callSafely(String tag, List<RaveShareRequest> shareRequests,List<RaveContactGiftResult> giftResults, RaveGiftAndShareResultListener listener, RaveException e) {
        if (listener != null) {
            try {
                listener.onComplete(shareRequests,giftResults,e);
            } catch (Throwable t) {
                RaveLog.e(tag, "Error calling onComplete for listener " + listener.getClass().getName(), t);
            }
        }
    }

    /**
     * Builds a new list of wrappers over the gift types the application manager already holds,
     * with one RaveGiftTypeImpl per cached type in the same order. Nothing is fetched here, and an
     * empty cache gives an empty list.
     */
    @Override
    public List<RaveGiftType> getGiftTypes() {
        assertInitialized();

        List<GiftType> daoGiftTypes = MidaLor.getManager().getApplicationManager().getGiftsTypeList();

        ArrayList<RaveGiftType> giftTypes = new ArrayList<RaveGiftType>();
        for (GiftType daoGiftType : daoGiftTypes) {
            RaveGiftTypeImpl giftType = new RaveGiftTypeImpl(daoGiftType);
            giftTypes.add(giftType);
        }

        return giftTypes;
    }

    /**
     * Returns null rather than throwing when no cached gift type has this name. A match produces a
     * new wrapper on each call, so two calls return distinct objects.
     */
    @Override
    public RaveGiftType getGiftTypeByName(String giftTypeName) {
        assertInitialized();

        GiftType daoGiftType =
                MidaLor.getManager().getApplicationManager().getGiftsTypeByName(giftTypeName);
        if (daoGiftType != null) {
            return new RaveGiftTypeImpl(daoGiftType);
        } else {
            return null;
        }
    }

    /**
     * Same lookup as getGiftTypeByName, matched by key, with null when no cached type has the key.
     */
    @Override
    public RaveGiftType getGiftTypeByKey(String giftTypeKey) {
        assertInitialized();

        GiftType daoGiftType =
                MidaLor.getManager().getApplicationManager().getGiftsTypeByKey(giftTypeKey);
        if (daoGiftType != null) {
            return new RaveGiftTypeImpl(daoGiftType);
        } else {
            return null;
        }
    }

    /**
     * The completion callback must be registered on the application manager before getGiftTypes
     * starts, because that call reports through the callback currently set; swapping the two lines
     * would send the result elsewhere.
     */
    @Override
    public void updateGiftTypes(RaveCompletionListener listener) {
        assertInitialized();

        MidaLor.getManager().getApplicationManager().setOperationCallback(createCompletionCallback(TAG, listener));
        MidaLor.getManager().getApplicationManager().getGiftTypes();
    }

    /**
     * Reads gifts only from the me manager's cache and wraps each in a new RaveGiftImpl. Call
     * updateGifts first to refresh what this returns.
     */
    @Override
    public List<RaveGift> getGifts() {
        assertInitialized();

        List<Gift> daoGifts = MidaLor.getManager().getMeManager().getCache().loadGifts();
        ArrayList<RaveGift> gifts = new ArrayList<RaveGift>();
        for (Gift gift : daoGifts) {
            gifts.add(new RaveGiftImpl(gift));
        }
        return gifts;
    }

    /**
     * Registers the listener's completion callback on the me manager, then starts the gifts fetch
     * that reports through it.
     */
    @Override
    public void updateGifts(RaveCompletionListener listener) {
        assertInitialized();

        MidaLor.getManager().getMeManager().setOperationCallback(createCompletionCallback(TAG, listener));
        MidaLor.getManager().getMeManager().getGifts();
    }

    /**
     * Cache-only lookup by UUID that returns null when the gift is not cached, for example after
     * acceptGiftById or rejectGiftById has deleted it.
     */
    @Override
    public RaveGift getGiftById(String giftId) {
        assertInitialized();

        Gift daoGift = MidaLor.getManager().getMeManager().getCache().loadGiftByUuid(giftId);
        if (daoGift == null) {
            return null;
        }

        return new RaveGiftImpl(daoGift);
    }

    /**
     * Cache-only lookup of a gift request by UUID. It returns null when absent, as it is after
     * grant or ignore has removed it.
     */
    @Override
    public RaveGiftRequest getGiftRequestById(String giftRequestId) {
        assertInitialized();

        GiftRequest daoRequest = MidaLor.getManager().getMeManager().getCache().loadGiftRequestByUuid(giftRequestId);
        if (daoRequest == null) {
            return null;
        }

        return new RaveGiftRequestImpl(daoRequest);
    }

    /**
     * Adapts the me manager's operation callback to a RaveGiftResultListener. On success the
     * response's failed entries are split into two parallel lists, so failedUUIDs.get(i) pairs
     * with errorMessages.get(i). For example, failures {uuid a, msg x} and {uuid b, msg y} become
     * [a, b] and [x, y]. Succeeded ids are passed through unchanged.
     */
    private IOperationManager.IOperationCallback createCallback(final RaveGiftResultListener listener) {
        return new IOperationManager.IOperationCallback() {
            @Override
            public void publishResult(int responseCode, Object response) {
                if (listener == null) {
                    return;
                }

                // A response of any other type is ignored, and the listener then gets no call at
                // all for this operation.
                if (response instanceof ContainerForSendOrRequestGiftResponseEntity) {
                    ContainerForSendOrRequestGiftResponseEntity responseEntity = (ContainerForSendOrRequestGiftResponseEntity)response;
                    List<String> successfulUUIDs = responseEntity.succeeded;
                    List<String> failedUUIDs = new ArrayList<String>();
                    List<String> errorMessages = new ArrayList<String>();
                    for (ContainerForSendOrRequestGiftResponseEntity.SendGiftFailure sgf : responseEntity.failed) {
                        failedUUIDs.add(sgf.uuid);
                        errorMessages.add(sgf.msg);
                    }
                    try {
                        // The exception argument is null here even when some recipients failed;
                        // partial failure shows only in the failed and error lists.
                        listener.onComplete(successfulUUIDs, failedUUIDs, errorMessages,null);
                    } catch (Throwable t) {
                        RaveLog.e(TAG, "Error calling onComplete for listener " + listener.getClass().getName(), t);
                    }
                }
            }

            // Server or transport errors reach the listener as three null lists plus an exception
            // built from the response code and message.
            @Override
            public void error(int responseCode, String message) {
                if (listener == null) {
                    return;
                }

                try {
                    listener.onComplete(null, null, null, createException(responseCode, message));
                } catch (Throwable t) {
                    RaveLog.e(TAG, "Error calling onComplete for listener " + listener.getClass().getName(), t);
                }
            }
        };
    }

    /**
     * Adapts the me manager's callback to contact gifting. Each successful response yields exactly
     * two results, labelled Facebook and Google+, each carrying the uid list from the matching
     * field of the response as given.
     */
    private IOperationManager.IOperationCallback createCallback(final RaveContactsGiftResultListener listener) {
        return new IOperationManager.IOperationCallback() {
            @Override
            public void publishResult(int responseCode, Object response) {
           

                if (listener == null) {
                    return;
                }

                // Other response types are dropped without notifying the listener.
                if (response instanceof ContainerForSendExternalGiftResponseEntity) {
                    ContainerForSendExternalGiftResponseEntity responseEntity = (ContainerForSendExternalGiftResponseEntity)response;
                    List<RaveContactGiftResult> contactGiftResults = new ArrayList<RaveContactGiftResult>();
                    contactGiftResults.add(new RaveContactGiftResult("Facebook",responseEntity.facebook_uids));
                    contactGiftResults.add(new RaveContactGiftResult("Google+",responseEntity.gplus_uids));
                    try {
                        listener.onComplete(contactGiftResults,null);
                    } catch (Throwable t) {
                        RaveLog.e(TAG, "Error calling onComplete for listener " + listener.getClass().getName(), t);
                    }
                }
            }

            @Override
            public void error(int responseCode, String message) {
            
                if (listener == null) {
                    return;
                }

                try {
                    // On error the result list is null and only the exception built from code and
                    // message is set.
                    listener.onComplete(null,createException(responseCode, message));
                } catch (Throwable t) {
                    RaveLog.e(TAG, "Error calling onComplete for listener " + listener.getClass().getName(), t);
                }
            }
        };
    }

    /**
     * Adapter shared by fetchGiftKeyForExternalId and detachGiftKeyForExternalId. Both operations
     * answer with the same response entity, and only its gift_key field reaches the listener.
     */
    private IOperationManager.IOperationCallback createCallback(final RaveGiftKeyListener listener) {
        return new IOperationManager.IOperationCallback() {
            @Override
            public void publishResult(int responseCode, Object response) {

                if (listener == null) {
                    return;
                }

                // Any other response type leaves the listener uncalled.
                if (response instanceof ContainerForGetAndDeleteGiftContentResponseEntity) {
                    ContainerForGetAndDeleteGiftContentResponseEntity responseEntity = (ContainerForGetAndDeleteGiftContentResponseEntity)response;

                    try {
                        listener.onComplete(responseEntity.gift_key,null);
                    } catch (Throwable t) {
                        RaveLog.e(TAG, "Error calling onComplete for listener " + listener.getClass().getName(), t);
                    }
                }
            }

            @Override
            public void error(int responseCode, String message) {

                if (listener == null) {
                    return;
                }

                try {
                    // On error the key is null and the exception describes the failure.
                    listener.onComplete(null,createException(responseCode, message));
                } catch (Throwable t) {
                    RaveLog.e(TAG, "Error calling onComplete for listener " + listener.getClass().getName(), t);
                }
            }
        };
    }
    /**
     * A null gift type id or user list is only logged, so the listener hears nothing. An
     * over-limit list is reported to the listener. With a null listener the method passes null to
     * setOperationCallback instead of leaving an earlier callback in place for this send.
     */
    @Override
    public void sendGiftToUsersById(String giftTypeId, List<String> userIds, RaveGiftResultListener listener) {
        assertInitialized();

        if (giftTypeId == null) {
            RaveLog.e(TAG, "Required parameter giftTypeId null for sendGiftToUsersById");
            return;
        }
        if (userIds == null) {
            RaveLog.e(TAG, "Required parameter userIds null for sendGiftToUsersById");
            return;
        }
        // For example, 21 ids reach the listener as a RaveException with null lists, and
        // sendGiftById is never called.
        if (userIds.size() > GIFT_LIMIT) {
            callSafely(TAG, null, null, null,  listener, new RaveException("Number of gift recipients is greater than max (20)"));
            return;
        }

        if (listener != null) {
            MidaLor.getManager().getMeManager().setOperationCallback(createCallback(listener));
        } else {
            MidaLor.getManager().getMeManager().setOperationCallback(null);
        }

        MidaLor.getManager().getMeManager().sendGiftById(giftTypeId, userIds);
    }
    /**
     * Same checks and callback handling as sendGiftToUsersById, but the gift type is identified by
     * key and sent through sendGiftByKey.
     */
    @Override
    public void sendGiftWithKeyToUsers(String giftTypeKey, List<String> userIds, RaveGiftResultListener listener) {
        assertInitialized();

        if (giftTypeKey == null) {
            RaveLog.e(TAG, "Required parameter giftTypeKey null for sendGiftToUsersWithKey");
            return;
        }
        if (userIds == null) {
            RaveLog.e(TAG, "Required parameter userIds null for sendGiftToUsersWithKey");
            return;
        }
        if (userIds.size() > GIFT_LIMIT) {
            callSafely(TAG, null, null, null,  listener, new RaveException("Number of gift recipients is greater than max (20)"));
            return;
        }

        if (listener != null) {
            MidaLor.getManager().getMeManager().setOperationCallback(createCallback(listener));
        } else {
            MidaLor.getManager().getMeManager().setOperationCallback(null);
        }

        MidaLor.getManager().getMeManager().sendGiftByKey(giftTypeKey, userIds);
    }

    /**
     * Checks that the type can be gifted and maps each user to its Rave id, keeping the order, so
     * three users become three ids. It then delegates to sendGiftToUsersById with the type id,
     * which repeats the null and size checks.
     */
    @Override
    public void sendGiftToUsers(RaveGiftType giftType, List<RaveUser> users, RaveGiftResultListener listener) {
        assertInitialized();

        if (giftType == null) {
            RaveLog.e(TAG, "Required parameter giftType should not be null in sendGiftToUsers");
            return;
        }
        // A type that cannot be gifted is only logged; the listener is not called and nothing is
        // sent.
        if (!giftType.canGift()) {
            RaveLog.e(TAG, "Gift type " + giftType.getName() + " cannot be gifted");
            return;
        }
        if (users == null) {
            RaveLog.e(TAG, "Required parameter users should not be null in sendGiftToUsers");
            return;
        }
        // Checked before the id mapping so that an oversized list is rejected without building the
        // id list.
        if (users.size() > GIFT_LIMIT) {
            callSafely(TAG, null, null, null,  listener, new RaveException("Number of gift recipients is greater than max (20)"));
            return;
        }

        List<String> userIds = new ArrayList<String>(users.size());
        for (RaveUser user : users) {
            userIds.add(user.getRaveId());
        }

        sendGiftToUsersById(giftType.getId(), userIds, listener);
    }

    /**
     * Delegates with the gift's id. A null gift is only logged and the listener is not called.
     */
    @Override
    public void acceptGift(RaveGift gift, final RaveCompletionListener listener) {
        assertInitialized();

        if (gift == null) {
            RaveLog.e(TAG, "Required parameter giftRequest is null for acceptGift");
            return;
        }

        acceptGiftById(gift.getGiftId(), listener);
    }
    /**
     * Removes the gift from the local cache before contacting the server, so getGifts and
     * getGiftById stop returning it at once, even if the PUT later fails. The PUT carries no body,
     * and the listener learns only whether it succeeded; the JSON response is not used.
     */
    @Override
    public void acceptGiftById(String giftId, final RaveCompletionListener listener) {
        assertInitialized();

        if (giftId == null) {
            RaveLog.e(TAG, "Required parameter giftId is null for acceptGiftById");
            return;
        }

        MidaLor.getManager().getMeManager().getCache().deleteGift(giftId);

        String path = String.format(PATH_ME_GIFTS, giftId);
        // The handler runs when the gateway answers and passes the exception, null on success,
        // straight to the completion listener.
        JsonObjectRequest request = getServerGateway().createJSONPUTRequest(path, null, new RaveServerGateway.RaveServerJSONResponseHandler() {
            @Override
            public void onResponse(JSONObject jsonObject, RaveException exception) {
                callSafely(TAG, listener, exception);
            }
        });

        // The persistent retry policy is attached before the request is queued on the next line.
        request.setRetryPolicy(getPersistentRetryPolicy());
        MidaLor.getManager().getServerGateway().queueRequest(request);
    }
    /**
     * Delegates with the gift's id; a null gift is only logged and the listener is never called.
     */
    @Override
    public void rejectGift(RaveGift gift, final RaveCompletionListener listener) {
        assertInitialized();

        if (gift == null) {
            RaveLog.e(TAG, "Required parameter giftRequest is null for rejectGift");
            return;
        }
        rejectGiftById(gift.getGiftId(), listener);
    }

    /**
     * Mirrors acceptGiftById: the gift leaves the cache first, then a DELETE without a body goes
     * to /me/gifts/<id> with the persistent retry policy.
     */
    @Override
    public void rejectGiftById(String giftId, final RaveCompletionListener listener) {
        assertInitialized();

        if (giftId == null) {
            RaveLog.e(TAG, "Required parameter giftId is null for rejectGiftById");
            return;
        }

        MidaLor.getManager().getMeManager().getCache().deleteGift(giftId);

        String path = String.format(PATH_ME_GIFTS, giftId);
        JsonObjectRequest request = getServerGateway().createJSONDELETERequest(path, null, new RaveServerGateway.RaveServerJSONResponseHandler() {
            @Override
            public void onResponse(JSONObject jsonObject, RaveException exception) {
                callSafely(TAG, listener, exception);
            }
        });

        request.setRetryPolicy(getPersistentRetryPolicy());
        MidaLor.getManager().getServerGateway().queueRequest(request);
    }

    /**
     * Reads gift requests from the me manager's cache only and wraps each in a new
     * RaveGiftRequestImpl. An empty cache returns an empty list.
     */
    @Override
    public List<RaveGiftRequest> getGiftRequests() {
        assertInitialized();

        List<GiftRequest> daoGiftRequests = MidaLor.getManager().getMeManager().getCache().loadGiftRequests();
        ArrayList<RaveGiftRequest> giftRequests = new ArrayList<RaveGiftRequest>();
        for (GiftRequest daoRequest : daoGiftRequests) {
            giftRequests.add(new RaveGiftRequestImpl(daoRequest));
        }
        return giftRequests;
    }

    /**
     * Registers the completion callback first, then starts the gift requests fetch on the me
     * manager that reports through it.
     */
    @Override
    public void updateGiftRequests(RaveCompletionListener listener) {
        assertInitialized();

        MidaLor.getManager().getMeManager().setOperationCallback(createCompletionCallback(TAG, listener));
        MidaLor.getManager().getMeManager().getGiftRequests();
    }

    /**
     * Unlike the send methods, this registers createCallback even when the listener is null. That
     * callback returns early on a null listener, so a null listener still gets a callback that
     * does nothing.
     */
    @Override
    public void requestGiftFromUsersById(String giftTypeId, List<String> userIds, RaveGiftResultListener listener) {
        assertInitialized();

        if (giftTypeId == null) {
            RaveLog.e(TAG, "Required parameter giftTypeId null for requestGiftFromUsersById");
            return;
        }
        if (userIds == null) {
            RaveLog.e(TAG, "Required parameter userIds is null for requestGiftFromUsersById");
            return;
        }
        if (userIds.size() > GIFT_LIMIT) {
            callSafely(TAG, null, null, null,  listener, new RaveException("Number of gift recipients is greater than max (20)"));
            return;
        }

        MidaLor.getManager().getMeManager().setOperationCallback(createCallback(listener));
        MidaLor.getManager().getMeManager().requestGiftById(giftTypeId, userIds);
    }
    /**
     * Keyed version of requestGiftFromUsersById, with the same null, size and callback handling,
     * calling requestGiftByKey.
     */
    @Override
    public void requestGiftWithKeyFromUsers(String giftTypeKey, List<String> userIds, RaveGiftResultListener listener) {
        assertInitialized();

        if (giftTypeKey == null) {
            RaveLog.e(TAG, "Required parameter giftTypeId null for requestWithKeyGiftFromUsers");
            return;
        }
        if (userIds == null) {
            RaveLog.e(TAG, "Required parameter userIds is null for requestGiftFromUsersWithKey");
            return;
        }
        if (userIds.size() > GIFT_LIMIT) {
            callSafely(TAG, null, null, null,  listener, new RaveException("Number of gift recipients is greater than max (20)"));
            return;
        }

        MidaLor.getManager().getMeManager().setOperationCallback(createCallback(listener));
        MidaLor.getManager().getMeManager().requestGiftByKey(giftTypeKey, userIds);
    }

    /**
     * Checks canRequest instead of canGift, maps users to Rave ids in order, and delegates to
     * requestGiftFromUsersById, which repeats the null and limit checks.
     */
    @Override
    public void requestGiftFromUsers(RaveGiftType giftType, List<RaveUser> users, RaveGiftResultListener listener) {
        assertInitialized();

        if (giftType == null) {
            RaveLog.e(TAG, "Required parameter giftType should not be null in requestGiftFromUsers");
            return;
        }
        // A type that cannot be requested is only logged; the listener is not called.
        if (!giftType.canRequest()) {
            RaveLog.e(TAG, "Gift Type " + giftType.getName() + " cannot be requested");
            return;
        }
        if (users == null) {
            RaveLog.e(TAG, "Require parameter users should not be null in requestGiftFromUsers");
            return;
        }
        if (users.size() > GIFT_LIMIT) {
            callSafely(TAG, null, null, null,  listener, new RaveException("Number of gift recipients is greater than max (20)"));
            return;
        }

        List<String> userIds = new ArrayList<String>(users.size());
        for (RaveUser user : users) {
            userIds.add(user.getRaveId());
        }

        requestGiftFromUsersById(giftType.getId(), userIds, listener);
    }

    /**
     * Delegates with the request's id; a null request is only logged.
     */
    @Override
    public void grantGiftRequest(RaveGiftRequest giftRequest, final RaveCompletionListener listener) {
        assertInitialized();

        if (giftRequest == null) {
            RaveLog.e(TAG, "Required parameter giftRequest is null for grantGiftRequest");
            return;
        }
        grantGiftRequestById(giftRequest.getRequestId(), listener);
    }
    /**
     * Deletes the cached request first, then sends a PUT to /me/requests/<id>. The body's
     * add_gifts flag copies the AutoSendGiftOnGrantedRequest setting, so an enabled setting gives
     * {"add_gifts":true}.
     */
    @Override
    public void grantGiftRequestById(String giftRequestId, final RaveCompletionListener listener) {
        assertInitialized();

        if (giftRequestId == null) {
            RaveLog.e(TAG, "Required parameter requestId is null for grantGiftRequestById");
            return;
        }

        MidaLor.getManager().getMeManager().getCache().deleteGiftRequest(giftRequestId);

        boolean autoGiftGrantedRequest = RaveSettings.getAsBoolean(RaveSettings.General.AutoSendGiftOnGrantedRequest);
        String path = String.format(PATH_ME_REQUESTS, giftRequestId);
        JSONObject body = null;
        // If building the body fails, the listener receives the wrapped JSONException and no
        // request is queued; the cached request has already been removed by then.
        try {
            body = new JSONObject();
            body.put("add_gifts", autoGiftGrantedRequest);
        } catch (JSONException e) {
            callSafely(TAG, listener, new RaveException(e));
            return;
        }
        JsonObjectRequest request = getServerGateway().createJSONPUTRequest(path, body, new RaveServerGateway.RaveServerJSONResponseHandler() {
            @Override
            public void onResponse(JSONObject jsonObject, RaveException exception) {
                callSafely(TAG, listener, exception);
            }
        });

        request.setRetryPolicy(getPersistentRetryPolicy());
        MidaLor.getManager().getServerGateway().queueRequest(request);
    }

    /**
     * Delegates with the request's id; a null request is only logged.
     */
    @Override
    public void ignoreGiftRequest(RaveGiftRequest giftRequest, final RaveCompletionListener listener) {
        assertInitialized();

        if (giftRequest == null) {
            RaveLog.e(TAG, "Required parameter giftRequest is null for ignoreGiftRequest");
            return;
        }
        ignoreGiftRequestById(giftRequest.getRequestId(), listener);
    }

    /**
     * Same cache-first order as grantGiftRequestById, but the server call is a DELETE with no body
     * and no setting is read.
     */
    @Override
    public void ignoreGiftRequestById(String giftRequestId, final RaveCompletionListener listener) {
        assertInitialized();

        if (giftRequestId == null) {
            RaveLog.e(TAG, "Required parameter requestId is null for ignoreGiftRequestById");
            return;
        }

        MidaLor.getManager().getMeManager().getCache().deleteGiftRequest(giftRequestId);

        String path = String.format(PATH_ME_REQUESTS, giftRequestId);
        JsonObjectRequest request = getServerGateway().createJSONDELETERequest(path, null, new RaveServerGateway.RaveServerJSONResponseHandler() {
            @Override
            public void onResponse(JSONObject jsonObject, RaveException exception) {
                callSafely(TAG, listener, exception);
            }
        });

        request.setRetryPolicy(getPersistentRetryPolicy());
        MidaLor.getManager().getServerGateway().queueRequest(request);
    }

    /**
     * Follows the same validation order as sendGiftWithKeyToUsers but passes the contacts
     * themselves to sendGiftExternalByKey. Results arrive through the contact adapter, and an
     * over-limit list is reported with a null result list and the exception.
     */
    @Override
    public void sendGiftWithKeyToContacts(String giftTypeKey, List<RaveContact> contacts, RaveContactsGiftResultListener listener) {
        assertInitialized();

        if (giftTypeKey == null) {
            RaveLog.e(TAG, "Required parameter giftTypeKey null for sendGiftToContactsWithKey");
            return;
        }
        if (contacts== null) {
            RaveLog.e(TAG, "Required parameter userIds null for sendGiftToContactsWithKey");
            return;
        }
        if (contacts.size() > GIFT_LIMIT) {
            callSafely(TAG, null, listener,
                    new RaveException("Number of gift recipients is greater than max (20)"));
            return;
        }

        if (listener != null) {
            MidaLor.getManager().getMeManager().setOperationCallback(createCallback(listener));
        } else {
            MidaLor.getManager().getMeManager().setOperationCallback(null);
        }

        MidaLor.getManager().getMeManager().sendGiftExternalByKey(giftTypeKey, contacts);
    }

    /**
     * Runs a three-stage chain: share to the contacts, gift the contacts the share reached, then
     * attach the gift type to the share request ids. The listener gets the share requests and gift
     * results together. If gifting fails, the attach step is skipped and the gifting exception is
     * passed on; otherwise whatever attachGiftWithKey reports becomes the final exception.
     */
    @Override
    public void sendGiftWithKeyToContactsAndShare(final String giftTypeKey, final List<RaveContact> contacts, String title, String text,final RaveGiftAndShareResultListener listener) {
        assertInitialized();
        RaveSharingManager.RaveShareRequestsListener raveShareRequestsListener = new RaveSharingManager.RaveShareRequestsListener() {

            @Override
            public void onComplete(final List<RaveShareRequest> shareRequests, RaveException exception) {
                //call sendGiftWithKeyToContacts
                //then call attachGiftWithKey
          
                List<RaveContact> contactMatches = new ArrayList<RaveContact>();
                // A contact is picked when its external id for the share request's plugin key is
                // among that request's user ids. For example, a contact with externalIds
                // {facebook: 42} matches a facebook share request whose user ids include 42. A
                // contact matching several share requests is added once per match, and share
                // requests without user ids match no one.
                for (RaveShareRequest shareRequest : shareRequests) {
                    String pluginKeyName = shareRequest.getPluginKeyName();
                    Iterator<RaveContact> iter = contacts.iterator();
                    while (iter.hasNext()) {
                        RaveContact contact = iter.next();
                        Map<String,String> externalIdMap = contact.getExternalIds();
                        String externalId = externalIdMap.get(pluginKeyName);
                        if (shareRequest.getUserIds() != null && shareRequest.getUserIds().contains(externalId)) {
                            contactMatches.add(contact);
                        }
                    }
                }
                // Only matched contacts are gifted, so a contact the share did not reach gets no
                // gift. An empty match list is still sent.
                sendGiftWithKeyToContacts(giftTypeKey,contactMatches,new RaveContactsGiftResultListener() {
                        @Override
                        public void onComplete(final List<RaveContactGiftResult> giftResults, final RaveException exception) {
                            // Attachment runs only when gifting reported no exception, so request
                            // ids are never tied to a gift type that was not sent.
                            if (exception == null) {
                                attachGiftWithKey(giftTypeKey, shareRequests, new RaveCompletionListener() {
                                    @Override
                                    public void onComplete(RaveException exception) {
                                        callSafely(TAG, shareRequests, giftResults, listener, exception);
                                    }
                                });
                            } else {
                                callSafely(TAG, shareRequests, giftResults, listener, exception);
                            }
                        }
                });
            }
        };
        MidaLor.sharingManager.share(contacts,title,text,raveShareRequestsListener);
    }

    /**
     * Provider-restricted variant of sendGiftWithKeyToContactsAndShare. A share error is reported
     * at once with null gift results. Only share requests whose plugin key equals provider are
     * matched against contacts. When gifting fails, the listener still gets the share requests and
     * gift results, but with a null exception.
     */
    @Override
    public void sendGiftWithKeyToContactsAndShareVia(final String provider, final String giftTypeKey, final List<RaveContact> contacts, String title, String text, final RaveGiftAndShareResultListener listener) {
        assertInitialized();

        RaveSharingManager.RaveShareRequestsListener raveShareRequestsListener = new RaveSharingManager.RaveShareRequestsListener() {

            @Override
            public void onComplete(final List<RaveShareRequest> shareRequests, RaveException exception) {
                //If successful; call sendGiftWithKeyToContacts
                //then call attachGiftWithKey
                if (exception != null) {
                    callSafely(TAG, shareRequests, null, listener, exception);
                    return;
                }
                List<RaveContact> contactMatches = new ArrayList<RaveContact>();
                for (RaveShareRequest shareRequest : shareRequests) {
                    String pluginKeyName = shareRequest.getPluginKeyName();
                    // Share requests from other plugins are skipped entirely, so contacts are
                    // never matched through them even when their ids would match.
                    if (shareRequest.getUserIds() != null && provider.equals(pluginKeyName)) {
                        Iterator<RaveContact> iter = contacts.iterator();
                        while (iter.hasNext()) {
                            RaveContact contact = iter.next();
                            Map<String, String> externalIdMap = contact.getExternalIds();
                            String externalId = externalIdMap.get(pluginKeyName);
                            if (shareRequest.getUserIds().contains(externalId)) {
                                contactMatches.add(contact);
                            }
                        }
                    }
                }
                sendGiftWithKeyToContacts(giftTypeKey,contactMatches,new RaveContactsGiftResultListener() {
                    @Override
                    public void onComplete(final List<RaveContactGiftResult> giftResults, RaveException exception) {
                        if (exception == null) {
                            attachGiftWithKey(giftTypeKey, shareRequests, new RaveCompletionListener() {
                                @Override
                                public void onComplete(RaveException exception) {
                                    callSafely(TAG, shareRequests, giftResults, listener, exception);
                                }
                            });
                        } else {
                            callSafely(TAG, shareRequests, giftResults, listener, null); //the gifting error is not passed on
                        }
                    }
                });
            }
        };
        MidaLor.sharingManager.shareVia(provider,contacts,title,text,raveShareRequestsListener);
    }

    /**
     * Attaches the gift type to every request id of every share request and calls the listener
     * once when all have finished. Two levels of flags track this. requestCompletions has one flag
     * per share request, and each share request has its own innerRequestCompletions with one flag
     * per request id. A share request is done when its inner list has no false left, and the
     * listener fires when the outer list has none.
     */
    @Override
    public void attachGiftWithKey(final String giftTypeKey, final List<RaveShareRequest> shareRequests, final RaveCompletionListener listener) {
        assertInitialized();
        if (listener != null) {
            MidaLor.getManager().getMeManager().setOperationCallback(createCompletionCallback(TAG, listener));
        } else {
            MidaLor.getManager().getMeManager().setOperationCallback(null);
        }
        // Pre-filled with false so that set(index, ...) in the callbacks can address each share
        // request; set on an empty ArrayList would throw IndexOutOfBoundsException.
        final ArrayList<Boolean> requestCompletions = new ArrayList<Boolean>();
        
        //walk the list first to initialize booleans
        for (int i=0;i<shareRequests.size();i++) {
            requestCompletions.add(new Boolean(false));
        }
        
        // Incremented once per share request and copied into the final innerRequestIndex, so each
        // callback marks the outer flag of its own share request.
        int requestIndex = 0;
        for (final RaveShareRequest shareRequest : shareRequests ) {
            final ArrayList<Boolean> innerRequestCompletions = new ArrayList<Boolean>();
            final int innerRequestIndex = requestIndex++;
            int sizeOfRequestIds = shareRequest.getRequestIds().size();
            // A share request without user ids counts as zero users, which sends it to the else
            // branch below.
            int sizeOfUserIds = shareRequest.getUserIds() != null ? shareRequest.getUserIds().size() : 0;
            //walk the list first to initialize booleans
            for (int i=0;i<sizeOfRequestIds;i++) {
                innerRequestCompletions.add(new Boolean(false));
            }
            // Attaches only when one request id covers all users or the ids pair up one per user.
            // Three users with one request id give one attach call with count 3. Three users with
            // three ids give three calls with count 1 each. Three users with two ids fall to the
            // else branch and nothing is attached.
            if (shareRequest.getUserIds() != null && (sizeOfRequestIds == 1 || sizeOfRequestIds == sizeOfUserIds)) {
                //one request id for all users, or one request id per user
                for (int j=0;j<sizeOfRequestIds;j++) {
                    final int innerIndex = j;
                    // current is the user count sent with this request id: all users when a single
                    // id is shared, otherwise 1.
                    int current = sizeOfRequestIds == 1 ? sizeOfUserIds : 1;
                    //attach the gift type to this request id
                    MidaLor.getManager().getMeManager().setOperationCallback(createCompletionCallback(TAG, new RaveCompletionListener() {
                        @Override
                        public void onComplete(RaveException exception) {
                            // Locking on the outer list makes marking a flag and checking for
                            // remaining false values one step across callbacks, so the final check
                            // sees every earlier mark.
                            synchronized (requestCompletions) {
                                //mark completion
                                innerRequestCompletions.set(innerIndex, new Boolean(true));
                                if (!innerRequestCompletions.contains(Boolean.FALSE)) {
                                    requestCompletions.set(innerRequestIndex, new Boolean(true));
                                    if (!requestCompletions.contains(Boolean.FALSE)) {
                                        callSafely(TAG, listener, null);
                                    }
                                }
                            }
                        }
                    }));
                    // The plugin key is converted with toServerSource before being sent along with
                    // the request id, gift type key and count.
                    MidaLor.getManager().getMeManager().attachGiftTypeForExternalIdsWithKey(giftTypeKey, shareRequest.getRequestIds().get(j), current, toServerSource(shareRequest.getPluginKeyName()));
                }
            } else {
                //request ids don't match the users; nothing is attached
                synchronized (requestCompletions) {
                    //mark completion
                    requestCompletions.set(innerRequestIndex,new Boolean(true));
                    // A share request whose ids do not fit is counted as finished at once. If
                    // every share request lands here, the listener is notified synchronously,
                    // before attachGiftWithKey returns.
                    if (!requestCompletions.contains(Boolean.FALSE)) {
                        callSafely(TAG,listener,null);
                    }
                }
            }
        }
    }

    /**
     * Uses the common manager rather than the me manager. The result arrives through the gift key
     * adapter, and the plugin key goes through toServerSource before the call.
     */
    @Override
    public void fetchGiftKeyForExternalId(String requestId, String pluginKey, RaveGiftKeyListener listener) {
        assertInitialized();

        MidaLor.getManager().getCommonManager().setOperationCallback(createCallback(listener));
        MidaLor.getManager().getCommonManager().fetchGiftTypeForExternalId(requestId, toServerSource(pluginKey));
    }

    /**
     * Same wiring as fetchGiftKeyForExternalId. The response is the shared get-and-delete entity,
     * so the listener receives the gift key carried by the detach answer.
     */
    @Override
    public void detachGiftKeyForExternalId(String requestId, String pluginKey, RaveGiftKeyListener listener) {
        assertInitialized();
    
        MidaLor.getManager().getCommonManager().setOperationCallback(createCallback(listener));
        MidaLor.getManager().getCommonManager().detachGiftTypeForExternalId(requestId, toServerSource(pluginKey));
    }
   
    /**
     * Looks up the external request id recorded for the share install. If there is one, the method
     * fetches its gift key and reports the key together with that request id. Otherwise the
     * listener gets a null key, a null request id and a null exception, so a null exception with a
     * null key means no request id was found.
     */
    @Override
    public void fetchGiftContentForShareInstall(String shareInstallId, final RaveGiftContentListener listener) {
        assertInitialized();
 
        final String requestId = MidaLor.sharingManager.getExternalIdForShareInstall(shareInstallId);
        if (requestId != null) {
            // The inner listener captures requestId so the content listener can receive it
            // alongside the fetched gift key or the error.
            MidaLor.giftsManager.fetchGiftKeyForExternalId(requestId,shareInstallId,new RaveGiftKeyListener() {
             @Override
             public void onComplete(String giftKey, RaveException exception) {
                callSafely(TAG,giftKey,requestId,listener,exception);
             }
         });
        } else {
            callSafely(TAG,null,null,listener,null);
        }
    }

}
