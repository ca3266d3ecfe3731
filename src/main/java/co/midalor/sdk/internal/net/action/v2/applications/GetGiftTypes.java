/*
 * GET action whose path is fixed at construction by formatting the app id into PATH. For example,
 * "a1" gives "a1/gift_types", and no id field is kept afterwards.
 */
package co.midalor.sdk.internal.net.action.v2.applications;

import co.midalor.sdk.internal.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.internal.net.action.v2.applications.pojo.GetGiftTypesResponseEntity;

/**
 * GET of the gift types of an application.
 */
public class GetGiftTypes extends AbsNetworkAction<Object> {
	private static final String PATH = "%s/gift_types";

	public GetGiftTypes() {
		this("");
	}

	public GetGiftTypes(String appId) {
		super(String.format(PATH, appId), ActionMethod.GET, GetGiftTypesResponseEntity.class);
	}
}
