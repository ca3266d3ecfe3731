package co.midalor.sdk.internal.net.action.v2.me;

import co.midalor.sdk.internal.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.internal.net.action.v2.me.pojo.GetAchievementsResponseEntity;

/**
 * GET of the achievements of the current user; the common controller gives an application path instead.
 */
public class GetAchievements extends AbsNetworkAction<Object> {
	private static final String PATH = "application/achievements";

	public GetAchievements() {
		this(PATH);
	}

	/**
	 * The path is used whole, so the common controller can aim it at
	 * applications/<id>/achievements.
	 */
	public GetAchievements(String path) {
		super(path, ActionMethod.GET, GetAchievementsResponseEntity.class);
	}
}
