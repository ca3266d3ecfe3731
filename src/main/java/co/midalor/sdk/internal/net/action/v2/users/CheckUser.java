package co.midalor.sdk.internal.net.action.v2.users;

import co.midalor.sdk.internal.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.internal.net.action.v2.users.pojo.CheckUserResponseEntity;

/**
 * GET of the users known by a username or e-mail, given in the query.
 */
public class CheckUser extends AbsNetworkAction<Object> {
	/**
	 * The "user" query parameter is added by UserApiController.checkUser, not here.
	 */
	private static final String PATH = "check";

	public CheckUser() {
		super(PATH, ActionMethod.GET, CheckUserResponseEntity.class);
	}
}
