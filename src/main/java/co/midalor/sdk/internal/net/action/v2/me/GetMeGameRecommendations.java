package co.midalor.sdk.internal.net.action.v2.me;

import co.midalor.sdk.internal.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.internal.net.action.v2.me.pojo.GetMeGameRecommendationsResponseEntity;

/**
 * GET of the games recommended to the current user; the query gives the application, offset and limit.
 */
public class GetMeGameRecommendations extends AbsNetworkAction<Object> {
	private static final String PATH = "recommendations";

	/**
	 * Application, offset and limit travel in the query, not in the path.
	 */
	public GetMeGameRecommendations() {
		super(PATH, ActionMethod.GET, GetMeGameRecommendationsResponseEntity.class);
	}
}
