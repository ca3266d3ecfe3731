package co.midalor.sdk.internal.net.action.v2.me;

import co.midalor.sdk.internal.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.internal.net.action.v2.me.pojo.GetGiftRequestsResponseEntity;

/**
 * GET of the gift requests the current user received.
 */
public class GetGiftRequests extends AbsNetworkAction<Object> {
	private static final String PATH = "requests";

	/**
	 * Fixed path with no arguments; the constructor is the only setup.
	 */
	public GetGiftRequests() {
		super(PATH, ActionMethod.GET, GetGiftRequestsResponseEntity.class);
	}
}
