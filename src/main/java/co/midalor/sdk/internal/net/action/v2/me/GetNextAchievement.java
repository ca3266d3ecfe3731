package co.midalor.sdk.internal.net.action.v2.me;

import co.midalor.sdk.internal.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.internal.net.action.v2.me.pojo.GetNextAchievementResponseEntity;

/**
 * GET of the next achievement the current user can unlock.
 */
public class GetNextAchievement extends AbsNetworkAction<Object> {
	private static final String PATH = "application/achievements/next";

	public GetNextAchievement() {
		super(PATH, ActionMethod.GET, GetNextAchievementResponseEntity.class);
	}
}
