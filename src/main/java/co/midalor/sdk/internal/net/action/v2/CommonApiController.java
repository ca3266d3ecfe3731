/*
 * Each public method builds one action, fills its path and query map through prepareAction, and
 * hands it to initAction, returning that call's int. Paths are built here rather than taken from a
 * segment. App-scoped paths come from APPLICATION_PATH, and the two gift methods share one source
 * query built by sourceQuery.
 */
package co.midalor.sdk.internal.net.action.v2;

import android.os.Handler;

import co.midalor.sdk.internal.net.action.IActionController;
import co.midalor.sdk.internal.net.action.v2.me.GetAchievements;
import co.midalor.sdk.internal.net.action.v2.me.GetLeaderboard;
import co.midalor.sdk.internal.net.action.v2.me.GetLeaderboards;
import co.midalor.sdk.internal.net.controllers.AbsApiController;

import java.util.HashMap;
import java.util.Map;

/**
 * Application-wide data that is not tied to the current user: achievements, leaderboards, game
 * recommendations and gift content of external ids. Its actions name their whole path.
 */
public class CommonApiController extends AbsApiController<ICommonApiResponseProcessor> {

	private static final String PATH_SEGMENT = "";
	/**
	 * The first %s is the app id and the second the resource, so "a1" and "achievements" give
	 * "applications/a1/achievements".
	 */
	private static final String APPLICATION_PATH = "applications/%s/%s";

	public CommonApiController(Handler handler, IActionController actionController) {
		super(handler, actionController, PATH_SEGMENT);
	}

	public int getAchievements(String appId) {
		return initAction(new GetAchievements(String.format(APPLICATION_PATH, appId, "achievements")));
	}

	public int getLeaderboards(String appId) {
		return initAction(new GetLeaderboards(String.format(APPLICATION_PATH, appId, "leaderboards")));
	}

	/**
	 * Uses the bare "leaderboards" base instead of the user path, so id "lb7" gives
	 * "leaderboards/lb7", with the user id sent as the user_uuid query parameter.
	 */
	public int getLeaderboard(String leaderboardId, String userId) {
		GetLeaderboard action = new GetLeaderboard("leaderboards");
		action.setKey(leaderboardId);
		Map<String, String> queryParams = new HashMap<String, String>(1);
		queryParams.put("user_uuid", userId);
		action.prepareAction(queryParams);
		return initAction(action);
	}

	/**
	 * Offset and limit are sent as decimal text, so 20 and 10 become "20" and "10"; note offset
	 * comes before limit here.
	 */
	public int getGameRecommedations(String appId, int offset, int limit) {
		GetGameRecommendations action = new GetGameRecommendations(String.format(APPLICATION_PATH, appId, "recommendations"));
		Map<String, String> queryParams = new HashMap<String, String>(2);
		queryParams.put("offset", Integer.toString(offset));
		queryParams.put("limit", Integer.toString(limit));
		action.prepareAction(queryParams);
		return initAction(action);
	}

	public int fetchGiftTypeForExternalId(String externalIdentifier, String source) {
		GetGiftContent action = new GetGiftContent();
		action.setExternalId(externalIdentifier);
		action.prepareAction(sourceQuery(source));
		return initAction(action);
	}

	/**
	 * Same external id and source query as the fetch above, but the action is sent with DELETE.
	 */
	public int detachGiftTypeForExternalId(String externalIdentifier, String source) {
		DeleteGiftContent action = new DeleteGiftContent();
		action.setExternalId(externalIdentifier);
		action.prepareAction(sourceQuery(source));
		return initAction(action);
	}

	/**
	 * Builds a new single-entry map on each call, so the fetch and the delete never share one map.
	 */
	private static Map<String, String> sourceQuery(String source) {
		Map<String, String> queryParams = new HashMap<String, String>(1);
		queryParams.put("source", source);
		return queryParams;
	}

	/**
	 * Every action, whatever its type, gets the same default id.
	 */
	@Override
	public int getScheduledActionId(IAction<?> action) {
		return DEFAULT_ACTION_ID;
	}
}
