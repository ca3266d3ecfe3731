/*
 * Turns each "me" API call into a configured network action object and hands it to initAction from
 * the base controller, returning the int that initAction yields. Each public method follows the
 * same order: create the action, then set its fields, query map or request entity builder, and
 * call initAction last. Leaderboard score queries share one private method that drops any integer
 * argument equal to the -1 sentinel, and feed queries are described by the nested builder. Contact
 * uploads are routed by ContactsSource, which also selects the scheduled-task id that
 * getScheduledActionId reports.
 */
package co.midalor.sdk.internal.net.action.v2.me;

import android.os.Handler;
import android.text.TextUtils;

import co.midalor.sdk.internal.dao.User;
import co.midalor.sdk.internal.net.action.IActionController;
import co.midalor.sdk.internal.net.action.v2.IAction;
import co.midalor.sdk.internal.net.action.v2.enums.ContactsPostField;
import co.midalor.sdk.internal.net.action.v2.enums.ContactsSource;
import co.midalor.sdk.internal.net.action.v2.enums.FeedType;
import co.midalor.sdk.internal.net.action.v2.enums.OrderType;
import co.midalor.sdk.internal.net.action.v2.me.pojo.DeleteContactRequestEntity;
import co.midalor.sdk.internal.net.controllers.AbsApiController;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MeApiController extends AbsApiController<IMeApiResponseProcessor> implements IMeApiController {
	/**
	 * Fixed negative ids that getScheduledActionId returns for contact uploads from each source;
	 * they differ from each other and from NOT_SPECIFIED.
	 */
	public static final int FACEBOOK_CONTACTS_UPDATE_ON_SCHEDULE_TASK_ID = -100;
	public static final int GPLUS_CONTACTS_UPDATE_ON_SCHEDULE_TASK_ID = -101;
	public static final int PHONEBOOK_CONTACTS_UPDATE_ON_SCHEDULE_TASK_ID = -102;

	private final static String PATH_SEGMENT = "me";
	/**
	 * Sentinel for an omitted integer argument: query values equal to -1 are left out of the
	 * request, so a caller cannot send -1 as a real value. It is also the id getScheduledActionId
	 * returns when no scheduled task applies.
	 */
	private static final int NOT_SPECIFIED = -1;

	/**
	 * Collects optional feed query values; only those changed from their defaults reach the query
	 * map.
	 */
	public static class GetFeedsRequestBuilder {

		/**
		 * -1 marks the time offset as unset, so an offset of -1 can never be sent.
		 */
		private static final int DEF_TIMEOFFSET = -1;

		private static final String TIME_OFFSET_QPARAM = "time_offset";
		private static final String ORDER_QPARAM = "order";
		private static final String ANCHOR_UUID_QPARAM = "anchorUUID";

		private int timeOffset = DEF_TIMEOFFSET;

		private OrderType order;

		private String anchorUUID;

		int getTimeOffset() {
			return timeOffset;
		}

		public GetFeedsRequestBuilder addTimeOffset(int timeOffset) {
			this.timeOffset = timeOffset;
			return this;
		}

		OrderType getOrder() {
			return order;
		}

		public GetFeedsRequestBuilder addOrder(OrderType order) {
			this.order = order;
			return this;
		}

		String getAnchorUUID() {
			return anchorUUID;
		}

		/**
		 * Unlike the add methods, this setter returns nothing, so it cannot be chained.
		 */
		public void setAnchorUUID(String anchorUUID) {
			this.anchorUUID = anchorUUID;
		}

		/**
		 * Builds a new map on each call, skipping an empty or null anchor, the default offset and
		 * a null order. With offset 30, no anchor and no order, the map is {time_offset=30}.
		 */
		public Map<String, String> getQueryMap() {
			Map<String, String> queryMap = new HashMap<String, String>();
			if (!TextUtils.isEmpty(anchorUUID)) {
				queryMap.put(ANCHOR_UUID_QPARAM, anchorUUID);
			}
			if (timeOffset != DEF_TIMEOFFSET) {
				queryMap.put(TIME_OFFSET_QPARAM, Integer.toString(timeOffset));
			}
			if (order != null) {
				// Sends the enum constant's name exactly as declared.
				queryMap.put(ORDER_QPARAM, order.name());
			}
			return queryMap;
		}

	}

	public MeApiController(Handler handler, IActionController actionController) {
		super(handler, actionController, PATH_SEGMENT);
	}

	@Override
	public int putMe(PutMe.PutMeRequestEntityBuilder builder) {
		// initEntity receives the caller's builder as given, so the caller fills it before this
		// call.
		PutMe action = new PutMe();
		action.initEntity(builder);
		return initAction(action);
	}

	@Override
	public int getAchievements() {
		return initAction(new GetAchievements());
	}

	@Override
	public int deleteAchievement(String uuid) {
		DeleteAchievement action = new DeleteAchievement();
		// The uuid is set on the action itself rather than sent in a query map.
		action.setAchievementUuid(uuid);
		return initAction(action);
	}

	@Override
	public int getLeaderboards() {
		return initAction(new GetLeaderboards());
	}

	/**
	 * Adds the value as decimal text only when the map is non-null, the value is not the -1
	 * sentinel and the key is non-empty; otherwise the map is left unchanged.
	 */
	private void addIntValueToMapProcedure(Map<String, String> setValues, String key, int value) {
		if (setValues != null && value != NOT_SPECIFIED && !TextUtils.isEmpty(key)) {
			setValues.put(key, Integer.toString(value));
		}
	}

	@Override
	public int getLeaderboard(String leaderboardKey) {
		GetLeaderboard getLeaderboard = new GetLeaderboard();
		getLeaderboard.setKey(leaderboardKey);
		return initAction(getLeaderboard);
	}

	/**
	 * Shared by all five public score queries, which differ only in which arguments they pass as
	 * -1 or null. Example: getLeaderboardScores("k", 2, 20, false) yields a map holding page=2 and
	 * page_size=20, with no user_uuid, score or adjacent entries.
	 */
	private int getLeaderboardScores(String key, int page, int pageSize, String userUUID, int score, int adjacent, boolean withFriends) {
		GetLeaderboardScores getLeaderboardScores = new GetLeaderboardScores();
		getLeaderboardScores.setLeaderboardKey(key);
		// This flag changes the request path by appending "/contacts", not the query.
		getLeaderboardScores.setContactsOnly(withFriends);
		Map<String, String> setValues = new HashMap<String, String>();
		addIntValueToMapProcedure(setValues, GetLeaderboardScores.QPARAM_PAGE, page);
		addIntValueToMapProcedure(setValues, GetLeaderboardScores.QPARAM_PAGE_SIZE, pageSize);
		// A null or empty user id is skipped by this emptiness check rather than by the -1
		// sentinel.
		if (!TextUtils.isEmpty(userUUID)) {
			setValues.put(GetLeaderboardScores.QPARAM_USER_UUID, userUUID);
		}
		addIntValueToMapProcedure(setValues, GetLeaderboardScores.QPARAM_SCORE, score);
		addIntValueToMapProcedure(setValues, GetLeaderboardScores.QPARAM_ADJACENT, adjacent);
		getLeaderboardScores.prepareAction(setValues);
		return initAction(getLeaderboardScores);
	}

	@Override
	public int getLeaderboardScores(String leaderboardKey, int page, int pageSize, boolean withFriends) {
		// Page-based query: only page, page_size and the contacts flag are set.
		return getLeaderboardScores(leaderboardKey, page, pageSize, null, NOT_SPECIFIED, NOT_SPECIFIED, withFriends);
	}

	@Override
	public int getLeaderboardScoresForUser(String leaderboardKey, String userUUID, int pageSize, boolean withFriends) {
		// User-centred query: page is omitted and user_uuid is sent with the page size.
		return getLeaderboardScores(leaderboardKey, NOT_SPECIFIED, pageSize, userUUID, NOT_SPECIFIED, NOT_SPECIFIED, withFriends);
	}

	@Override
	public int getLeaderboardScoresForUserAdjacent(String leaderboardKey, String userUUID, int adjacent, boolean withFriends) {
		// Adjacent replaces the page size here; e.g. adjacent 3 gives a map with user_uuid and
		// adjacent=3 only.
		return getLeaderboardScores(leaderboardKey, NOT_SPECIFIED, NOT_SPECIFIED, userUUID, NOT_SPECIFIED, adjacent, withFriends);
	}

	@Override
	public int getLeaderboardScoresForScore(String leaderboardKey, int score, int page_size) {
		// Score-based queries always pass false, so their path never carries the contacts suffix.
		return getLeaderboardScores(leaderboardKey, NOT_SPECIFIED, page_size, null, score, NOT_SPECIFIED, false);
	}

	@Override
	public int getLeaderboardScoresForScoreAdjacent(String leaderboardKey, int score, int adjacent) {
		return getLeaderboardScores(leaderboardKey, NOT_SPECIFIED, NOT_SPECIFIED, null, score, adjacent, false);
	}

	@Override
	public int postFacebookToken(String fbToken) {
		PostFacebookToken facebookToken = new PostFacebookToken();
		PostFacebookToken.PostFacebookTokenRequestEntityBuilder builder = new PostFacebookToken.PostFacebookTokenRequestEntityBuilder();
		builder.setFacebookToken(fbToken);
		facebookToken.initEntity(builder);
		return initAction(facebookToken);
	}

	@Override
	public int getNextAchievement() {
		return initAction(new GetNextAchievement());
	}

	@Override
	public int getFeedsByQuery(FeedType feedType, GetFeedsRequestBuilder builder) {
		GetActivities action = new GetActivities();
		action.setFeedType(feedType);
		// The builder must be non-null; its query map is built fresh here and handed to the
		// action.
		action.prepareAction(builder.getQueryMap());
		return initAction(action);
	}

	@Override
	public int getAchievementNextContacts() {
		return initAction(new GetAchievementNextContacts());
	}

	@Override
	public int getFriendsListForApplication(String appUUID) {
		GetFriendsForApplication request = new GetFriendsForApplication();
		request.setAppUuid(appUUID);
		return initAction(request);
	}

	@Override
	public int postFbBrag(String type, String message) {
		PostFbBrag action = new PostFbBrag();
		PostFbBrag.PostFbBragRequestEntityBuilder builder = new PostFbBrag.PostFbBragRequestEntityBuilder();
		builder.setFbToken(type).setMessage(message);
		action.initEntity(builder);
		return initAction(action);
	}

	@Override
	public int postActivityBrags(String message, List<String> facebookIds) {
		PostActivityBrags action = new PostActivityBrags();
		PostActivityBrags.PostActivityBragEntityBuilder builder = new PostActivityBrags.PostActivityBragEntityBuilder();
		builder.setMessageType(message).setRecipientsList(facebookIds);
		action.initEntity(builder);
		return initAction(action);
	}

	@Override
	public int postContacts(String appUuid, ContactsSource contactsSource, ContactsPostField contactsPostField, List<String> values) {
		IAction.RequestEntityBuilder action = null;
		PostContacts connectedWithToken;
		// Each source picks its own request entity builder. FACEBOOK and GPLUS take their token
		// from contactsSource.getExtraData(), and only GPLUS uses appUuid.
		switch (contactsSource) {
		case FACEBOOK:
			connectedWithToken = new PostContacts();
			action = new PostContacts.PostFacebookContactsRequestEntityBuilder().setFacebookToken(contactsSource.getExtraData());
			break;
		case GPLUS:
			connectedWithToken = new PostContacts();
			action = new PostContacts.PostGplusContactsRequestEntityBuilder().setGplusToken(contactsSource.getExtraData()).setAppUUID(appUuid);
			break;
		// Phonebook and GG sources share one builder whose list content is chosen by
		// contactsPostField; the token-based sources ignore values.
		case CONTACTS:
		case GG:
			connectedWithToken = new PostContacts();
			PostContacts.PostContactsRequestEntityBuilder contactsBuilder = new PostContacts.PostContactsRequestEntityBuilder();
			action = contactsBuilder;
			// Each case stores values in one field and records the source's lowercase name; the
			// default case leaves both unset.
			switch (contactsPostField) {
			case UUIDS:
				contactsBuilder.setUUIDs(values).setSources(contactsSource);
				break;
			case EMAILS:
				contactsBuilder.setEmails(values).setSources(contactsSource);
				break;
			case USERNAMES:
				contactsBuilder.setUsers(values).setSources(contactsSource);
				break;
			default:
				break;

			}
			break;
		default:
			connectedWithToken = null;
			break;
		}

		// The source set here decides the action's path and its scheduled-task id in
		// getScheduledActionId.
		connectedWithToken.setSource(contactsSource);
		connectedWithToken.initEntity(action);
		return initAction(connectedWithToken);
	}

	@Override
	public int getContacts(String source) {
		GetContacts action = new GetContacts();
		// When there is no source, no query map is prepared at all.
		if (source != null) {
			Map<String, String> queryParams = new HashMap<String, String>(2);
			queryParams.put("with_third_party", source);
			action.prepareAction(queryParams);
		}
		return initAction(action);
	}

	@Override
	public int getContacts(String source, int limit, int offset) {
		GetContacts action = new GetContacts();
		Map<String, String> queryParams = new HashMap<String, String>(2);
		if (source != null) {
			queryParams.put("with_third_party", source);
		}
		// Offset and limit are always sent as decimal text, whatever their values, including zero
		// or negatives.
		queryParams.put("offset", Integer.toString(offset));
		queryParams.put("limit", Integer.toString(limit));
		action.prepareAction(queryParams);
		return initAction(action);
	}

	@Override
	public int getFacebookContacts() {
		return initAction(new GetFacebookContacts());
	}

	@Override
	public int getMeGameRecommendations(String applicationUuid, int limit, int offset) {
		GetMeGameRecommendations gameRecs = new GetMeGameRecommendations();
		// prepare action
		Map<String, String> queryParams = new HashMap<String, String>(2);
		queryParams.put("offset", Integer.toString(offset));
		queryParams.put("limit", Integer.toString(limit));
		queryParams.put("app_uuid", applicationUuid);
		gameRecs.prepareAction(queryParams);
		return initAction(gameRecs);
	}

	@Override
	public int getGifts() {
		GetGifts action = new GetGifts();
		return initAction(action);
	}

	@Override
	public int getGiftsCount() {
		GetGiftsCount action = new GetGiftsCount();
		return initAction(action);
	}

	@Override
	public int sendGift(String giftUuid, String senderName, List<String> contacts) {
		SendGift action = new SendGift(giftUuid, senderName, contacts);
		return initAction(action);
	}

	@Override
	public int requestGift(String giftName, String requestName, List<String> contacts) {
		RequestGift action = new RequestGift(giftName, requestName, contacts);
		return initAction(action);
	}

	@Override
	public int getGiftRequests() {
		GetGiftRequests action = new GetGiftRequests();
		return initAction(action);
	}

	@Override
	public int postFacebookMessageWithMedia(String token, String fbMessage, String imageLink) {
		PostFacebookMessageWithMedia withMedia = new PostFacebookMessageWithMedia();
		PostFacebookMessageWithMedia.PostFacebookMessageWithMediaEntityBuilder builder = new PostFacebookMessageWithMedia.PostFacebookMessageWithMediaEntityBuilder();
		builder.setFacebookMessage(fbMessage).setToken(token);
		// The image url goes on the action itself, while the message and token go into the request
		// entity.
		withMedia.setImageUrl(imageLink);
		withMedia.initEntity(builder);
		return initAction(withMedia);
	}

	/**
	 * Posts profile image from url
	 * 
	 * @param imageUrl
	 *            the image url
	 * @return the internal request id
	 */
	@Override
	public int postProfileImage(String imageUrl) {
		PostMeProfileImageUpload action = new PostMeProfileImageUpload();
		action.setImageUrl(imageUrl);
		return initAction(action);
	}

	/**
	 * Posts Facebook contacts using the given access token.
	 * 
	 * @param accessToken
	 *            the Facebook access token
	 * @return the internal request id
	 */
	@Override
	public int postFacebookContacts(String accessToken) {
		// Reuses the Facebook token builder from PostFacebookToken to carry the access token for
		// this different action type.
		PostMeFacebookContacts postMeFacebookContacts = new PostMeFacebookContacts();
		PostFacebookToken.PostFacebookTokenRequestEntityBuilder builder = new PostFacebookToken.PostFacebookTokenRequestEntityBuilder();
		builder.setFacebookToken(accessToken);
		postMeFacebookContacts.initEntity(builder);
		return initAction(postMeFacebookContacts);
	}

	@Override
	public int postTwitterMessageWithMedia(String name, String tokenSecret, String tweetMessage, String imageUrl) {
		PostTwitterMessageWithMedia action = new PostTwitterMessageWithMedia();
		PostTwitterMessageWithMedia.PostTwitterMessageWithMediaEntityBuilder builder = new PostTwitterMessageWithMedia.PostTwitterMessageWithMediaEntityBuilder();
		builder.setTwitterMessage(tweetMessage).setTokenKey(name).setTokenSecret(tokenSecret);
		action.setImageUrl(imageUrl);
		action.initEntity(builder);
		return initAction(action);
	}

	@Override
	public int postTwitterMessage(String name, String tokenSecret, String tweetMessage) {
		PostTwitterMessage action = new PostTwitterMessage();
		PostTwitterMessage.PostTwitterMessageEntityBuilder builder = new PostTwitterMessage.PostTwitterMessageEntityBuilder();
		builder.setTwitterMessage(tweetMessage).setTokenKey(name).setTokenSecret(tokenSecret);
		action.initEntity(builder);
		return initAction(action);
	}

	@Override
	public int getScheduledActionId(IAction<?> action) {
		if (action instanceof PostContacts) {
			switch (((PostContacts) action).getSource()) {
			case FACEBOOK:
				return FACEBOOK_CONTACTS_UPDATE_ON_SCHEDULE_TASK_ID;
			case GPLUS:
				return GPLUS_CONTACTS_UPDATE_ON_SCHEDULE_TASK_ID;
			case CONTACTS:
				return PHONEBOOK_CONTACTS_UPDATE_ON_SCHEDULE_TASK_ID;
			}
		}
		return NOT_SPECIFIED;
	}

	@Override
	public int getRandomUsersForApplication(String applicationUuid, boolean withoutFriends, int usersCount) {
		GetMeUsersByAppUuid action = new GetMeUsersByAppUuid();
		action.setAppUuid(applicationUuid);
		action.setExcludeContacts(withoutFriends);
		action.setLimit(usersCount);
		return initAction(action);
	}

	@Override
	public int deleteContact(String contactUuidForDelete) {
		// The entity is built up front and captured by the anonymous builder, which returns this
		// same object instead of creating a new one; the user carries only the uuid to delete.
		final DeleteContactRequestEntity entity = new DeleteContactRequestEntity();
		final User user = new User();
		user.setUuid(contactUuidForDelete);
		entity.setUser(user);
		DeleteContact action = new DeleteContact();
		action.initEntity(new IAction.RequestEntityBuilder<DeleteContactRequestEntity>() {

			@Override
			public DeleteContactRequestEntity initRequestEntityBuilder() {
				return entity;
			}
		});
		return initAction(action);
	}

	@Override
	public int sendGiftToExternalContacts(String giftUuid, List<String> emails, List<String> usernames) {
		SendGiftExternal action = new SendGiftExternal(giftUuid, emails, usernames);
		return initAction(action);
	}

	@Override
	public int attachGiftTypeForExternalIdsWithKey(String giftUuid, String key, int count, String externalIds) {
		PostGiftContent action = new PostGiftContent(externalIds, count, key, giftUuid);
		return initAction(action);
	}

	@Override
	public int fetchIdentities() {
		// The two identity fetches differ only in the boolean passed to GetIdentities.
		return initAction(new GetIdentities(false));
	}
	
	@Override
	public int fetchIdentitiesForApplication() {
		return initAction(new GetIdentities(true));
	}

}
