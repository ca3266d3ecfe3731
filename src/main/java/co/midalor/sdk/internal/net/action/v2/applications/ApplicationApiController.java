/*
 * Queues application-scoped actions through the base controller, with "applications" as its path
 * segment. Each public method builds one action and returns the int that initAction gives for it.
 */
package co.midalor.sdk.internal.net.action.v2.applications;

import android.os.Handler;

import co.midalor.sdk.internal.net.action.IActionController;
import co.midalor.sdk.internal.net.action.v2.IAction;
import co.midalor.sdk.internal.net.controllers.AbsApiController;

/**
 * Requests about an application.
 */
public class ApplicationApiController extends AbsApiController<IApplicationApiResponseProcessor> {

	private static final String PATH_SEGMENT = "applications";

	public ApplicationApiController(Handler handler, IActionController actionController) {
		super(handler, actionController, PATH_SEGMENT);
	}

	public int getGiftsType(String appId) {
		return initAction(new GetGiftTypes(appId));
	}

	/**
	 * Every action gets the same default id here, whatever its type.
	 */
	@Override
	public int getScheduledActionId(IAction<?> action) {
		return DEFAULT_ACTION_ID;
	}
}
