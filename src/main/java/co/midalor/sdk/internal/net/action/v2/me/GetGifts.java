package co.midalor.sdk.internal.net.action.v2.me;

import co.midalor.sdk.internal.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.internal.net.action.v2.me.pojo.GetGiftsResponseEntity;

/**
 * GET of the gifts the current user received.
 */
public class GetGifts extends AbsNetworkAction<Object> {
	private static final String PATH = "gifts";

	/**
	 * Fixed path; lists the gifts, while GetGiftsCount returns only their number.
	 */
	public GetGifts() {
		super(PATH, ActionMethod.GET, GetGiftsResponseEntity.class);
	}
}
