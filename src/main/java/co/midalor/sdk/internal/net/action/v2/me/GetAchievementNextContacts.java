/*
 * GET action with a fixed path and no fields, so it adds nothing to the base serialization. Its
 * response class is GetAchievementNextContactsResponseEntity.
 */
package co.midalor.sdk.internal.net.action.v2.me;

import co.midalor.sdk.internal.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.internal.net.action.v2.me.pojo.GetAchievementNextContactsResponseEntity;

/**
 * GET of the contacts that unlock the next achievement.
 */
public class GetAchievementNextContacts extends AbsNetworkAction<Object> {
	private static final String PATH = "application/achievements/next/contacts";

	public GetAchievementNextContacts() {
		super(PATH, ActionMethod.GET, GetAchievementNextContactsResponseEntity.class);
	}
}
