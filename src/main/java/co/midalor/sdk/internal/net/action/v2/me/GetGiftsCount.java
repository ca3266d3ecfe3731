package co.midalor.sdk.internal.net.action.v2.me;

import co.midalor.sdk.internal.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.internal.net.action.v2.me.pojo.GetGiftsCountResponseEntity;

/**
 * GET of the number of gifts the current user received.
 */
public class GetGiftsCount extends AbsNetworkAction<Object> {
	private static final String PATH = "gifts/count";

	/**
	 * Sibling of the gifts path; returns the count instead of the list.
	 */
	public GetGiftsCount() {
		super(PATH, ActionMethod.GET, GetGiftsCountResponseEntity.class);
	}
}
