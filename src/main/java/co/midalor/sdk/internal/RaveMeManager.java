/*
 * Forwards the signed-in user's requests to the Me API controller that the session mediator
 * supplies: profile updates, achievements, leaderboards, contacts, gifts and social posts. Answers
 * come back through an inner response processor, which stores most data in this manager's cache
 * and then publishes it. Several read methods check offline mode and instead build a response
 * container from that cache and publish it at once, so callers receive results on the same publish
 * path either way. Every published result carries the same operation id. Deletions clear the cache
 * before the network call is made.
 */
package co.midalor.sdk.internal;

import android.os.Bundle;

import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.core.RaveContact;
import co.midalor.sdk.internal.cache.RaveMeCache;
import co.midalor.sdk.internal.dao.Achievement;
import co.midalor.sdk.internal.dao.LeaderboardView;
import co.midalor.sdk.internal.dao.Score;
import co.midalor.sdk.internal.dao.User;
import co.midalor.sdk.internal.net.action.v2.enums.ContactsPostField;
import co.midalor.sdk.internal.net.action.v2.enums.ContactsSource;
import co.midalor.sdk.internal.net.action.v2.enums.FeedType;
import co.midalor.sdk.internal.net.action.v2.me.GetFriendsForApplication;
import co.midalor.sdk.internal.net.action.v2.me.IMeApiResponseProcessor;
import co.midalor.sdk.internal.net.action.v2.me.MeApiController;
import co.midalor.sdk.internal.net.action.v2.me.PutMe;
import co.midalor.sdk.internal.net.action.v2.me.pojo.ContainerForGetContactsResponseEntity;
import co.midalor.sdk.internal.net.action.v2.me.pojo.ContainerForGetFacebookContactsResponseEntity;
import co.midalor.sdk.internal.net.action.v2.me.pojo.ContainerForGetGiftRequestResponseEntity;
import co.midalor.sdk.internal.net.action.v2.me.pojo.ContainerForGetGiftsResponseEntity;
import co.midalor.sdk.internal.net.action.v2.me.pojo.ContainerGetMeGameRecommendationsResponseEntity;
import co.midalor.sdk.internal.net.action.v2.me.pojo.FacebookErrorEntity;
import co.midalor.sdk.internal.net.action.v2.me.pojo.FacebookResponseEntity;
import co.midalor.sdk.internal.net.action.v2.me.pojo.GetAchievementNextContactsResponseEntity;
import co.midalor.sdk.internal.net.action.v2.me.pojo.GetAchievementsResponseEntity;
import co.midalor.sdk.internal.net.action.v2.me.pojo.GetActivitiesByQueryResponseEntity;
import co.midalor.sdk.internal.net.action.v2.me.pojo.GetContactsResponseEntity;
import co.midalor.sdk.internal.net.action.v2.me.pojo.GetFacebookContactsResponseEntity;
import co.midalor.sdk.internal.net.action.v2.me.pojo.GetFriendsForApplicationResponseEntity;
import co.midalor.sdk.internal.net.action.v2.me.pojo.GetGiftRequestsResponseEntity;
import co.midalor.sdk.internal.net.action.v2.me.pojo.GetGiftsCountResponseEntity;
import co.midalor.sdk.internal.net.action.v2.me.pojo.GetGiftsResponseEntity;
import co.midalor.sdk.internal.net.action.v2.me.pojo.GetIdentitiesResponseEntity;
import co.midalor.sdk.internal.net.action.v2.me.pojo.GetLeaderboardResponseEntity;
import co.midalor.sdk.internal.net.action.v2.me.pojo.GetLeaderboardScoresResponseEntity;
import co.midalor.sdk.internal.net.action.v2.me.pojo.GetLeaderboardsResponseEntity;
import co.midalor.sdk.internal.net.action.v2.me.pojo.GetMeGameRecommendationsResponseEntity;
import co.midalor.sdk.internal.net.action.v2.me.pojo.GetNextAchievementResponseEntity;
import co.midalor.sdk.internal.net.action.v2.me.pojo.GetUsersByAppUuidResponseEntity;
import co.midalor.sdk.internal.net.action.v2.me.pojo.PostMeFacebookContactsResponseEntity;
import co.midalor.sdk.internal.net.action.v2.me.pojo.PutMeResponseEntity;
import co.midalor.sdk.internal.net.action.v2.me.pojo.RequestGiftResponseEntity;
import co.midalor.sdk.internal.net.action.v2.me.pojo.SendGiftExternalResponseEntity;
import co.midalor.sdk.internal.net.action.v2.me.pojo.SendGiftResponseEntity;
import co.midalor.sdk.internal.net.action.v2.pojo.BaseResponseEntity;
import co.midalor.sdk.internal.net.action.v2.pojo.ErrorEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Bridges the Me API controller and its response processor with the public facing facade,
 * caching responses and publishing their results.
 */
public class RaveMeManager extends RaveBaseManager<IMeApiResponseProcessor, MeApiController> {

    /**
     * Operation id attached to every result published here, both for network callbacks and for
     * cache reads, so the id never tells one operation from another.
     */
    private static final int DEF_OP_ID = -1;
    private static final String TAG = "RaveMeManager";

    /**
     * Created from the same mediator in the constructor. The response processor writes to it, and
     * the offline and *FromCache methods read from it.
     */
    private RaveMeCache cache;

    public RaveMeCache getCache() {
        return cache;
    }

    /**
     * The base class receives the mediator first; the cache is then built from it, so it exists
     * before any request can be sent.
     */
    public RaveMeManager(final RaveSessionMediator mediator) {
        super(mediator);
        cache = new RaveMeCache(mediator);
    }

    /**
     * The answer arrives in MyResponseProcessor.PutMe, which publishes only the returned User. The
     * user's name is sent as the real name. An empty gender string is turned into null, so "" is
     * sent as no gender rather than as a blank value.
     */
    public void putMe(final User user) {
        PutMe.PutMeRequestEntityBuilder requestBuilder = new PutMe.PutMeRequestEntityBuilder();
        requestBuilder
                .setBirthdate(user.getBirthdate())
                .setDisplayName(user.getDisplayName())
                .setRealName(user.getName())
                .setUserName(user.getUsername())
                .setEmail(user.getEmail())
                .setGender("".equals(user.getGender()) ? null : user.getGender());

        // The controller is looked up from the mediator on every call rather than kept in a field,
        // and each method in this class does the same.
        mMediator.getApiController(MeApiController.class).putMe(requestBuilder);
    }

    public void getAchievements() {
        mMediator.getApiController(MeApiController.class).getAchievements();
    }

    /**
     * The cached achievement is removed before the request is sent and whatever the server later
     * answers, so a failed delete still leaves it missing from the cache until the next
     * GetAchievements saves the list again.
     */
    public void deleteAchievement(String achievementId) {

        cache.deleteAchievement(achievementId);

        mMediator.getApiController(MeApiController.class).deleteAchievement(achievementId);
    }

    public void getLeaderboards() {
        mMediator.getApiController(MeApiController.class).getLeaderboards();
    }

    /**
     * Returns null in two cases: the leaderboard itself is not cached, or no cached view matches
     * the exact rank window, user and hidden flag. Only when both lookups succeed are the scores
     * of that view's id returned, so a cached leaderboard with a different window still yields
     * null.
     */
    private List<Score> getCachedScores(final String leaderboardKey,
                                        final int startRank, final int endRank,
                                        final String username, final int usersBefore, final int usersAfter,
                                        final boolean isHidden) {

        if (cache.loadLeaderboardByKey(leaderboardKey) != null) {

            final LeaderboardView loadedLeaderboardView = cache
                    .loadLeaderboardView(leaderboardKey, startRank, endRank,
                            username, usersBefore, usersAfter, isHidden);

            if (loadedLeaderboardView != null) {

                return cache.loadScoresByLeaderboardViewId(loadedLeaderboardView.getId());
            }
        }
        return null;
    }

    public void getLeaderboard(String leaderboardId) {
        mMediator.getApiController(MeApiController.class).getLeaderboard(leaderboardId);
    }

    /**
     * All leaderboard score requests here end in GetLeaderboardScores, which caches the view under
     * the request parameter carried in the callback bundle and publishes only the score list.
     */
    public void getLeaderboardScores(final String leaderboardId, final int startRank, final int endRank, final boolean isHidden) {
        mMediator.getApiController(MeApiController.class).getLeaderboardScores(leaderboardId, startRank, endRank, isHidden);
    }

    public void getLeaderboardScoresForUser(final String leaderboardId, final String username, final int usersAfter, final boolean isHidden) {
        mMediator.getApiController(MeApiController.class).getLeaderboardScoresForUser(leaderboardId, username, usersAfter, isHidden);
    }

    /**
     * The same usersBeforeAfter count is passed on as a single value, where
     * getLeaderboardScoresForUser takes only a usersAfter count.
     */
    public void getLeaderboardScoresForUserAdjacent(final String leaderboardId, final String username, final int usersBeforeAfter, final boolean isHidden) {
        mMediator.getApiController(MeApiController.class).getLeaderboardScoresForUserAdjacent(leaderboardId, username, usersBeforeAfter, isHidden);
    }

    public void getLeaderboardScoresForScore(final String leaderboardId, final int scoreRank, final int usersAfter) {
        mMediator.getApiController(MeApiController.class).getLeaderboardScoresForScore(leaderboardId, scoreRank, usersAfter);
    }

    public void getLeaderboardScoresForScoreAdjacent(final String leaderboardId, final int scoreRank, final int usersBeforeAfter) {
        mMediator.getApiController(MeApiController.class).getLeaderboardScoresForScoreAdjacent(leaderboardId, scoreRank, usersBeforeAfter);
    }

    /**
     * The answer arrives in PostFacebookToken, which publishes the whole response entity rather
     * than its data.
     */
    public void setFacebookToken(final String token) {
        mMediator.getApiController(MeApiController.class).postFacebookToken(token);
    }

    public void getNextAchievement() {
        mMediator.getApiController(MeApiController.class).getNextAchievement();
    }

    public void getGiftsCount() {
        mMediator.getApiController(MeApiController.class).getGiftsCount();
    }

    /**
     * The caller fills the feed query builder; the feed type and builder are passed on unchanged,
     * and GetActivities publishes the response data.
     */
    public void getActivityByQuery(FeedType type, MeApiController.GetFeedsRequestBuilder builder) {
        mMediator.getApiController(MeApiController.class).getFeedsByQuery(type, builder);
    }

    public void getFriendsForApplication(final String applicationId) {
        mMediator.getApiController(MeApiController.class).getFriendsListForApplication(applicationId);
    }

    /**
     * Publishes the cached friends for the given application.
     */
    public void getFriendsForApplicationFromCache(String id) {

        ContainerForGetContactsResponseEntity responseData = new ContainerForGetContactsResponseEntity();

        // The id is the application id used as the cache key. GetFriendsForApplication saves
        // friends under the appUuid taken from its request, so a read with a different id finds
        // that id's own entry.
        responseData.setUsers(cache.loadFriends(id));

        // Publishes at once on the caller's thread, with no network round trip and no offline
        // check.
        publishOperationResult(DEF_OP_ID, responseData);
    }

    public void getAchievementNextContacts() {
        mMediator.getApiController(MeApiController.class).getAchievementNextContacts();
    }

    /**
     * Post a message to the user's Facebook brags
     */
    public void postFbBrag(final String message) {
        // The Facebook token is read at call time and passed to the controller as it is. The
        // result comes back through PostFbBrag as the response data.
        String fbToken = MidaLor.authenticationManager.getCurrentTokenFrom("Facebook");
        mMediator.getApiController(MeApiController.class).postFbBrag(fbToken, message);
    }

/**
 * Post activity brags to the given users
 */
        public void postActivityBrags(final String messageId, List<String> userIds) {
                // The answer arrives in PostActivityBrags, which publishes the response data.
                mMediator.getApiController(MeApiController.class).postActivityBrags(messageId, userIds);

        }

    /**
     * Post contacts from corresponding source
     */
    public void postContacts(final ContactsSource contactsSource, final ContactsPostField postField, final List<String> contacts) {
        // Must run before the post: for FACEBOOK and GPLUS it stores the current token on the enum
        // constant itself. That value lives on the shared constant, so it stays there for later
        // uses of the same source.
        prepareContactsSource(contactsSource);
        // The application id comes from settings through the General.ApplicationID key.
        String appId = RaveSettings.get(RaveSettings.General.ApplicationID);
        mMediator.getApiController(MeApiController.class).postContacts(appId, contactsSource, postField, contacts);
    }

    /**
     * Get a list of the recommended games for a user
     */
    public void getGameRecommendations(final int offset, final int limit) {

        // In offline mode the stored apps are paged with offset and limit and published right
        // away, so no request is made.
        if (MidaLor.isOfflineMode()) {
            ContainerGetMeGameRecommendationsResponseEntity response = new ContainerGetMeGameRecommendationsResponseEntity();
            response.setApplications(cache.loadApps(offset, limit));
            publishOperationResult(DEF_OP_ID, response);

        } else {
            final String raveApplicationID = RaveSettings.get(RaveSettings.General.ApplicationID);
            // The controller takes limit before offset, the reverse of this method's parameters.
            // The answer is saved with saveApps and published in GetMeGameRecommendations.
            mMediator.getApiController(MeApiController.class).getMeGameRecommendations(raveApplicationID, limit, offset);
        }
    }

    public void getGifts() {
        // In offline mode getGiftsFromCache publishes the stored gifts. Online, GetGifts refreshes
        // the cache and then publishes.
        if (MidaLor.isOfflineMode()) {
            getGiftsFromCache();
        } else {
            mMediator.getApiController(MeApiController.class).getGifts();
        }
    }

    public void getGiftsFromCache() {
        ContainerForGetGiftsResponseEntity response = new ContainerForGetGiftsResponseEntity();
        response.setGifts(cache.loadGifts());
        publishOperationResult(DEF_OP_ID, response);
    }

    public void sendGiftById(final String gift, final List<String> userIds) {
        // Exactly one of the two gift identifiers is non-null: this method sends an id with a null
        // key, and sendGiftByKey sends a null id with a key.
        mMediator.getApiController(MeApiController.class).sendGift(gift, null, userIds);
    }

    public void sendGiftByKey(final String giftKey, final List<String> userKeys) {
        mMediator.getApiController(MeApiController.class).sendGift(null, giftKey, userKeys);
    }

    /**
     * Send a gift to external contacts
     */
    public void sendGiftExternalByKey(final String giftKey, final List<RaveContact> externalContacts) {

        // Both lists start empty, so with an empty contact list the request is still sent with two
        // empty lists.
        List<String> facebookUserIds = new ArrayList<String>();
        List<String> googlePlusUserIds = new ArrayList<String>();

        // Each contact may add to both lists, one list, or neither. A contact with no Facebook or
        // Google+ id is dropped silently.
        for (RaveContact contact : externalContacts) {
            String fbId = contact.getExternalIds().get("Facebook");
            String gpId = contact.getExternalIds().get("Google+");

            if (fbId != null)
                facebookUserIds.add(fbId);

            if (gpId != null)
                googlePlusUserIds.add(gpId);
        }

        // Example: contacts A {Facebook: f1}, B {Facebook: f2, Google+: g2} and C {} give Facebook
        // ids [f1, f2] and Google+ ids [g2], so C adds nothing to the request.
        mMediator.getApiController(MeApiController.class).sendGiftToExternalContacts(giftKey, facebookUserIds, googlePlusUserIds);
    }

    public void getGiftRequests() {
        // Unlike getGifts, this has no offline branch. GetGiftRequests saves the requests before
        // it publishes them.
        mMediator.getApiController(MeApiController.class).getGiftRequests();
    }

    public void getGiftRequestsFromCache() {
        ContainerForGetGiftRequestResponseEntity response = new ContainerForGetGiftRequestResponseEntity();
        response.setRequests(cache.loadGiftRequests());
        publishOperationResult(DEF_OP_ID, response);
    }


    public void requestGiftById(final String gift, final List<String> userIds) {
        // Same split as sendGiftById: either the id or the key is filled, and the other is null.
        mMediator.getApiController(MeApiController.class).requestGift(gift, null, userIds);
    }

    public void requestGiftByKey(final String giftKey, final List<String> userKeys) {
        mMediator.getApiController(MeApiController.class).requestGift(null, giftKey, userKeys);
    }

    public void postFacebookMessageWithImage(final String message, final String imageUrl) {

        // The current Facebook token is read when the call is made; its media counterpart callback
        // is PostFacebookMessageWithMedia.
        final String token = MidaLor.authenticationManager.getCurrentTokenFrom("Facebook");

        mMediator.getApiController(MeApiController.class).postFacebookMessageWithMedia(token, message, imageUrl);
    }

    public void postTwitterMessageWithImage(final String message, final String imageUrl) {

        // Twitter requests need two tokens, the access token and the secret token, both fetched
        // from the same connect source.
        final String accessToken = MidaLor.authenticationManager.getCurrentTokenFrom("Twitter", RaveConnectPlugin.RaveTokenType.ACCESS);
        final String secretToken = MidaLor.authenticationManager.getCurrentTokenFrom("Twitter", RaveConnectPlugin.RaveTokenType.SECRET);

        mMediator.getApiController(MeApiController.class).postTwitterMessageWithMedia(accessToken, secretToken, message, imageUrl);
    }

    public void postTwitterMessage(final String message) {

        final String accessToken = MidaLor.authenticationManager.getCurrentTokenFrom("Twitter", RaveConnectPlugin.RaveTokenType.ACCESS);
        final String secretToken = MidaLor.authenticationManager.getCurrentTokenFrom("Twitter", RaveConnectPlugin.RaveTokenType.SECRET);

        mMediator.getApiController(MeApiController.class).postTwitterMessage(accessToken, secretToken, message);
    }

    public void postProfileImage(final String imagePath) {
        // The upload result comes back in PostMeProfileImageUpload, which publishes the updated
        // User just as PutMe does.
        mMediator.getApiController(MeApiController.class).postProfileImage(imagePath);
    }

    public int getIdentities() {
        // The int from the controller is returned unchanged. The identities themselves are
        // published later by GetIdentities as the merged identities.
        return mMediator.getApiController(MeApiController.class).fetchIdentities();
    }

    public int getIdentitiesForApplication() {
        return mMediator.getApiController(MeApiController.class).fetchIdentitiesForApplication();
    }

    public void getContacts() {
        // Passing all nulls selects the private overload and, when online, the request without a
        // rank range.
        getContacts(null, null, null);
    }

    public void getContacts(String applicationID) {
        getContacts(applicationID, null, null);
    }

	public void getContacts(int startRank) {
		// Uses a fixed endRank of 10. For example, getContacts(3) becomes getContacts(10, 3),
		// which is endRank 10 and startRank 3 with no application id.
		getContacts(Integer.valueOf(10), Integer.valueOf(startRank));
	}

    public void getContacts(int endRank, int startRank) {
        // The boxed Integer arguments match the private (String, Integer, Integer) overload
        // without unboxing, so that overload is chosen over the public int version.
        getContacts(null, Integer.valueOf(endRank), Integer.valueOf(startRank));
    }

    public void getContacts(String applicationID, int endRank, int startRank) {
        getContacts(applicationID, Integer.valueOf(endRank), Integer.valueOf(startRank));
    }

    private void getContacts(final String applicationID, Integer endRank, Integer startRank) {
        // In offline mode the application id is ignored and only the rank range reaches the cache.
        if (MidaLor.isOfflineMode()) {
            getContactsFromCache(endRank, startRank);
        } else {
            // The unranked request is used only when both ranks are null. The public overloads
            // pass either both ranks or neither, so one null without the other does not occur
            // through them.
            if (endRank == null && startRank == null) {
                mMediator.getApiController(MeApiController.class).getContacts(applicationID);
            } else {
                mMediator.getApiController(MeApiController.class).getContacts(applicationID, endRank, startRank);
            }
        }
    }

    public void postFacebookContacts(final String facebookResponse) {
        // The raw Facebook response string is forwarded as it is. The answer arrives in
        // PostMeFacebookContacts.
        mMediator.getApiController(MeApiController.class).postFacebookContacts(facebookResponse);
    }

    public void getFacebookContacts() {
        // Has no offline branch. GetFacebookContacts saves the users before publishing them.
        mMediator.getApiController(MeApiController.class).getFacebookContacts();
    }

    public void getContactsFromCache() {
        // Both nulls select the private overload, which loads every cached contact.
        getContactsFromCache(null, null);
    }

	public void getContactsFromCache(int startRank) {
		// Same fixed endRank of 10 as getContacts(int). Integer arguments bind to the private
		// overload directly.
		getContactsFromCache(Integer.valueOf(10), Integer.valueOf(startRank));
	}

    public void getContactsFromCache(int endRank, int startRank) {
        // The boxed arguments select the private Integer overload, so this method does not call
        // itself.
        getContactsFromCache(Integer.valueOf(endRank), Integer.valueOf(startRank));
    }

    private void getContactsFromCache(Integer endRank, Integer startRank) {
        // Result shape matches the online GetContacts publish, so consumers handle both the same
        // way.
        ContainerForGetContactsResponseEntity response = new ContainerForGetContactsResponseEntity();
        if (endRank == null && startRank == null) {
            response.setUsers(cache.loadContacts());
        } else {
            response.setUsers(cache.loadContacts(endRank, startRank));
        }

        publishOperationResult(DEF_OP_ID, response);
    }

    private void getFacebookContactsFromCache() {
        ContainerForGetFacebookContactsResponseEntity response = new ContainerForGetFacebookContactsResponseEntity();
        // Builds the Facebook contacts container from what GetFacebookContacts last saved and
        // publishes it at once.
        response.setUsers(cache.loadFacebookContacts());

        publishOperationResult(DEF_OP_ID, response);
    }

    public void deleteContact(String contactId) {

        // As with deleteAchievement, the cache entry is removed first and stays removed even if
        // the server call fails. DeleteContact publishes the raw response.
        getCache().deleteContact(contactId);

        mMediator.getApiController(MeApiController.class).deleteContact(contactId);
    }

    public void getRandomUsersForApplication(String applicationId, boolean appFriendsOnly, int numberToReturn) {
        mMediator.getApiController(MeApiController.class).getRandomUsersForApplication(applicationId, appFriendsOnly, numberToReturn);
    }

    public void getRandomUsersForApplication(String applicationId) {
        // Defaults are all users rather than app friends only, and five results.
        mMediator.getApiController(MeApiController.class).getRandomUsersForApplication(applicationId, false, 5);
    }

    public void getRandomUsersForApplication() {
        // Reads the application id with the string key "RaveApplicationID", unlike the
        // General.ApplicationID key used elsewhere in this class.
        getRandomUsersForApplication(RaveSettings.get("RaveApplicationID"));
    }

    public void attachGiftTypeForExternalIdsWithKey(final String giftKey, final String userExternalKey, final int giftQty, final String note) {
        // All four values are forwarded unchanged to the controller.
        mMediator.getApiController(MeApiController.class).attachGiftTypeForExternalIdsWithKey(giftKey, userExternalKey, giftQty, note);
    }

    /*** Network actions ***/

    @Override
    public Class<MeApiController> getApiController() {
        // The same controller class that every request above passes to mMediator.getApiController.
        return MeApiController.class;
    }

    @Override
    public IMeApiResponseProcessor getResponseProcessor() {
        // A new processor is built each time this is called. It is an inner class, so its
        // callbacks use this manager's cache and publish methods.
        return new MyResponseProcessor();
    }

    public class MyResponseProcessor implements IMeApiResponseProcessor {

        @Override
        public void Error(final ErrorEntity error) {
            // publish the error
            if (error instanceof FacebookErrorEntity) {
                // Facebook errors are handled first, so any logout happens before the error is
                // published to listeners.
                handleFacebookError(error);
            }
            // The error is published with the server's code and message, whatever kind of error
            // entity it is.
            publishError(error.getError().getCode(), error.getError().getMessage());
        }

        @Override
        public void PutMe(final PutMeResponseEntity response) {
            // publish the results
            User raveUser = response.getData().getUser();
            // Publishes only the updated User, not the response wrapper.
            publishOperationResult(DEF_OP_ID, raveUser);
        }

        @Override
        public void GetAchievements(final GetAchievementsResponseEntity response) {
            // A full list fetch is saved with the flag true, while GetNextAchievement saves a
            // single item with false.
            cache.saveAchievements(response.getData(), true);
            publishOperationResult(DEF_OP_ID, response.getData());
        }

        @Override
        public void DeleteAchievement(final BaseResponseEntity response) {
            publishOperationResult(DEF_OP_ID, response);
        }

        @Override
        public void GetLeaderboards(final GetLeaderboardsResponseEntity response) {
            cache.saveLeaderboards(response.getData());
            publishOperationResult(DEF_OP_ID, response.getData());
        }

        @Override
        public void GetLeaderboard(final GetLeaderboardResponseEntity response) {
            cache.saveLeaderboard(response.getData().getLeaderboard());
            publishOperationResult(DEF_OP_ID, response.getData().getLeaderboard());
        }

        @Override
        public void GetLeaderboardScores(final GetLeaderboardScoresResponseEntity response, final Bundle bundle) {
            // The bundle's ACTION_PARAM holds the original request parameter. The cache uses it
            // together with the response to store the leaderboard view and its scores.
            Object requestParameter = bundle.get("ACTION_PARAM");
            cache.saveLeaderboardView(response, requestParameter);

            publishOperationResult(DEF_OP_ID, response.getData().getScores());
        }

        @Override
        public void PostFacebookToken(final FacebookResponseEntity response) {
            publishOperationResult(DEF_OP_ID, response);
        }

        @Override
        public void GetNextAchievement(final GetNextAchievementResponseEntity response) {
            // Wraps the single achievement in a one-element list for the cache. Unlike
            // GetAchievements, it publishes the whole response rather than its data.
            cache.saveAchievements(Arrays.asList(new Achievement[]{response.getData()}), false);
            publishOperationResult(DEF_OP_ID, response);
        }

        @Override
        public void GetActivities(final GetActivitiesByQueryResponseEntity response) {
            publishOperationResult(DEF_OP_ID, response.getData());
        }

        @Override
        public void GetAchievementNextContacts(final GetAchievementNextContactsResponseEntity response) {
            publishOperationResult(DEF_OP_ID, response.getData());
        }

        @Override
        public void GetFriendsForApplication(final GetFriendsForApplicationResponseEntity response, final Bundle bundle) {
            // ACTION_PARAM is expected to be the GetFriendsForApplication request. Its appUuid
            // becomes the cache key that getFriendsForApplicationFromCache later reads with.
            String applicationId = ((GetFriendsForApplication) bundle.get("ACTION_PARAM")).getAppUuid();
            cache.saveFriends(response.getData().getUsers(), applicationId);
            publishOperationResult(DEF_OP_ID, response.getData());
        }

        @Override
        public void PostFbBrag(final BaseResponseEntity response) {
            publishOperationResult(DEF_OP_ID, response.getData());
        }

        @Override
        public void PostActivityBrags(final BaseResponseEntity response) {
            publishOperationResult(DEF_OP_ID, response.getData());
        }

        @Override
        public void PostContacts(final BaseResponseEntity response) {
            publishOperationResult(DEF_OP_ID, response.getData());
        }

        @Override
        public void GetContacts(GetContactsResponseEntity response) {
            // Ranged and unranged contact requests both land here and save their users to the same
            // cache store.
            cache.saveContacts(response.getData().getUsers());
            publishOperationResult(DEF_OP_ID, response.getData());
        }

        @Override
        public void GetFacebookContacts(GetFacebookContactsResponseEntity response) {
            cache.saveFacebookContacts(response.getData().getUsers());
            publishOperationResult(DEF_OP_ID, response.getData());
        }

        @Override
        public void GetMeGameRecommendations(final GetMeGameRecommendationsResponseEntity response) {
            // These saved apps are what getGameRecommendations pages through in offline mode.
            cache.saveApps(response.getData().getApplications());
            publishOperationResult(DEF_OP_ID, response.getData());
        }

        @Override
        public void GetGifts(GetGiftsResponseEntity response) {
            // Stores the gifts that getGiftsFromCache publishes later.
            cache.saveGifts(response.getData().getGifts());
            publishOperationResult(DEF_OP_ID, response.getData());
        }

        @Override
        public void GetGiftsCount(GetGiftsCountResponseEntity response) {
            publishOperationResult(DEF_OP_ID, response.getData());
        }

        @Override
        public void SendGift(SendGiftResponseEntity response) {
            publishOperationResult(DEF_OP_ID, response.getData());
        }

        @Override
        public void RequestGift(RequestGiftResponseEntity response) {
            publishOperationResult(DEF_OP_ID, response.getData());
        }

        @Override
        public void GetGiftRequests(GetGiftRequestsResponseEntity response) {
            // Stores the requests that getGiftRequestsFromCache publishes later.
            cache.saveGiftRequests(response.getData().getRequests());
            publishOperationResult(DEF_OP_ID, response.getData());
        }

        @Override
        public void PostFacebookMessageWithMedia(BaseResponseEntity response) {
            publishOperationResult(DEF_OP_ID, response.getData());
        }

        @Override
        public void PostTwitterMessage(BaseResponseEntity response) {
            publishOperationResult(DEF_OP_ID, response.getData());
        }

        @Override
        public void PostMeFacebookContacts(PostMeFacebookContactsResponseEntity response) {
            publishOperationResult(DEF_OP_ID, response.getData());
        }

        @Override
        public void PostMeProfileImageUpload(PutMeResponseEntity response) {
            // Uploading a profile image returns the updated user, published in the same way as
            // PutMe.
            User raveUser = response.getData().getUser();
            publishOperationResult(DEF_OP_ID, raveUser);
        }

        @Override
        public void PostTwitterMessageWithMedia(BaseResponseEntity response) {
            publishOperationResult(DEF_OP_ID, response.getData());
        }

        private void handleFacebookError(ErrorEntity error) {
            // Skips the check when the error has no body. For error codes 302 and 731, the
            // Facebook connect plugin is logged out if one is registered. Any other code is only
            // published by Error.
            if (error.getError() != null) {
                int errorCode = error.getError().getCode();

                if (errorCode == 302 || errorCode == 731) {
                    RaveConnectPlugin plugin = (RaveConnectPlugin) MidaLor.authenticationManager.getConnectPlugin("Facebook");
                    if (plugin != null) {
                        plugin.logOut();
                    }
                }
            }
        }

        @Override
        public void GetMeUsersByAppUuid(GetUsersByAppUuidResponseEntity response) {
            // Publishes only the user list, not the wrapper.
            publishOperationResult(DEF_OP_ID, response.getData().getUsers());
        }

        @Override
        public void DeleteContact(BaseResponseEntity response) {
            // Publishes the whole response entity, as DeleteAchievement does.
            publishOperationResult(DEF_OP_ID, response);
        }

        @Override
        public void SendGiftExternal(SendGiftExternalResponseEntity response) {
            publishOperationResult(DEF_OP_ID, response.getData());
        }

        @Override
        public void PostGiftContent(BaseResponseEntity response) {
            publishOperationResult(DEF_OP_ID, response);
        }

        @Override
        public void GetIdentities(GetIdentitiesResponseEntity response) {

            // Both identity callbacks publish only the merged identities from the response data.
            publishOperationResult(DEF_OP_ID, response.getData().getMergedIdentities());
        }

        @Override
        public void GetApplicationIdentities(GetIdentitiesResponseEntity response) {
            publishOperationResult(DEF_OP_ID, response.getData().getMergedIdentities());
        }
    }

    /**
     * Set the current token of the matching social network as the extra data of the source
     */
    private void prepareContactsSource(ContactsSource source) {
        // Only FACEBOOK and GPLUS are changed. Any other source keeps whatever extra data it
        // already holds.
        switch (source) {
            case FACEBOOK:
                source.setExtraData(MidaLor.authenticationManager.getCurrentTokenFrom("Facebook"));
                break;
            case GPLUS:
                source.setExtraData(MidaLor.authenticationManager.getCurrentTokenFrom("Google+"));
                break;
            default:
                break;
        }
    }
}
