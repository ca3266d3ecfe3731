/*
 * Contract for queueing current-user requests: profile update, achievements, leaderboards and
 * their score pages, feeds, contacts, gifts, identities, recommendations, and Facebook and Twitter
 * posts. Each method takes plain values, lists or a request builder, and returns an int.
 */
package co.midalor.sdk.internal.net.action.v2.me;

import co.midalor.sdk.internal.net.action.v2.enums.ContactsPostField;
import co.midalor.sdk.internal.net.action.v2.enums.ContactsSource;
import co.midalor.sdk.internal.net.action.v2.enums.FeedType;

import java.util.List;

/**
 * Requests about the current user; each returns the id of the queued action.
 */
public interface IMeApiController {

	/**
	 * Takes a PutMe builder instead of the profile fields one by one.
	 */
	int putMe(PutMe.PutMeRequestEntityBuilder builder);

	int getAchievements();

	int deleteAchievement(String uuid);

	int getLeaderboards();

	int getLeaderboard(String leaderboardKey);

	int getLeaderboardScores(String leaderboardKey, int page, int pageSize, boolean withFriends);

	int getLeaderboardScoresForUser(String leaderboardKey, String userUUID, int pageSize, boolean withFriends);

	int getLeaderboardScoresForUserAdjacent(String leaderboardKey, String userUUID, int adjacent, boolean withFriends);

	int getLeaderboardScoresForScore(String leaderboardKey, int score, int page_size);

	int getLeaderboardScoresForScoreAdjacent(String leaderboardKey, int score, int adjacent);

	int postFacebookToken(String fbToken);

	int getNextAchievement();

	/**
	 * The feed type is ME or FRIENDS; the other options come from a builder nested in
	 * MeApiController.
	 */
	int getFeedsByQuery(FeedType feedType, MeApiController.GetFeedsRequestBuilder builder);

	int getAchievementNextContacts();

	int getFriendsListForApplication(String appUUID);

	int postFbBrag(String type, String message);

	int postActivityBrags(String message, List<String> facebookIds);

	/**
	 * contactsPostField picks UUIDS, EMAILS or USERNAMES as the field the given values fill.
	 */
	int postContacts(String appUuid, ContactsSource contactsSource, ContactsPostField contactsPostField, List<String> values);

	int getContacts(String source);

	/**
	 * Overload that adds paging; note the order is limit before offset, unlike
	 * CommonApiController's recommendations call, which takes offset first.
	 */
	int getContacts(String source, int limit, int offset);

	int getFacebookContacts();

	/**
	 * Limit again comes before offset here.
	 */
	int getMeGameRecommendations(String applicationUuid, int limit, int offset);

	int getGifts();

	int getGiftsCount();

	int sendGift(String giftUuid, String senderName, List<String> contacts);

	int requestGift(String giftName, String requestName, List<String> contacts);

	int getGiftRequests();

	int postFacebookMessageWithMedia(String token, String fbMessage, String imageLink);

	int postProfileImage(String imageUrl);

	int postFacebookContacts(String accessToken);

	int postTwitterMessageWithMedia(String name, String tokenSecret, String tweetMessage, String imageUrl);

	int postTwitterMessage(String name, String tokenSecret, String tweetMessage);

	int getRandomUsersForApplication(String applicationUuid, boolean withoutFriends, int usersCount);

	int deleteContact(String contactUuidForDelete);

	int sendGiftToExternalContacts(String giftUuid, List<String> emails, List<String> usernames);

	/**
	 * externalIds is a single String, not a List like the other contact parameters.
	 */
	int attachGiftTypeForExternalIdsWithKey(String giftUuid, String key, int count, String externalIds);

	int fetchIdentities();

	int fetchIdentitiesForApplication();
}
