/*
 * Builds the user API actions under the "users" path segment and hands each one to the inherited
 * initAction, returning the int it gives back. The two query-based actions get their parameters
 * through prepareAction before they are started.
 */
package co.midalor.sdk.internal.net.action.v2.users;

import android.os.Handler;

import co.midalor.sdk.internal.net.action.IActionController;
import co.midalor.sdk.internal.net.action.v2.IAction;
import co.midalor.sdk.internal.net.action.v2.enums.SearchBy;
import co.midalor.sdk.internal.net.controllers.AbsApiController;

import java.util.HashMap;
import java.util.Map;

/**
 * Requests about other users.
 */
public class UserApiController extends AbsApiController<IUserApiResponseProcessor> {

	private static final String PATH_SEGMENT = "users";

	public UserApiController(Handler handler, IActionController actionController) {
		super(handler, actionController, PATH_SEGMENT);
	}

	/**
	 * Sends a single query parameter; the enum constant's name in lower case becomes its key, and
	 * query is the value.
	 */
	public int getUsersByField(SearchBy searchBy, String query) {
		GetUsersByField action = new GetUsersByField();
		Map<String, String> queryParams = new HashMap<String, String>(1);
		queryParams.put(searchBy.name().toLowerCase(), query);
		action.prepareAction(queryParams);
		return initAction(action);
	}

	/**
	 * The uuid is passed as the action path, not as a query parameter.
	 */
	public int getUsersByUuid(String uuid) {
		return initAction(new GetUsersByUuid(uuid));
	}

	public int checkUser(String user) {
		CheckUser action = new CheckUser();
		Map<String, String> queryParams = new HashMap<String, String>(1);
		// The value goes under the fixed key "user", whether it holds a username or an e-mail.
		queryParams.put("user", user);
		action.prepareAction(queryParams);
		return initAction(action);
	}

	/**
	 * Every action of this controller gets DEFAULT_ACTION_ID, whatever its type.
	 */
	@Override
	public int getScheduledActionId(IAction<?> action) {
		return DEFAULT_ACTION_ID;
	}
}
