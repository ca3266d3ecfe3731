/*
 * Action that GETs one user, with the uuid used as the action path.
 */
package co.midalor.sdk.internal.net.action.v2.users;

import co.midalor.sdk.internal.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.internal.net.action.v2.users.pojo.GetUserByUuidResponseEntity;

/**
 * GET of one user by uuid.
 */
public class GetUsersByUuid extends AbsNetworkAction<Object> {

	/**
	 * Delegates to the uuid constructor with an empty path.
	 */
	public GetUsersByUuid() {
		this("");
	}

	public GetUsersByUuid(String uuid) {
		super(uuid, ActionMethod.GET, GetUserByUuidResponseEntity.class);
	}
}
