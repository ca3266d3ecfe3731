package co.midalor.sdk.internal.net.action.v2.users;

import co.midalor.sdk.internal.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.internal.net.action.v2.users.pojo.GetUsersByFieldResponseEntity;

/**
 * GET of the users whose field matches the query; the field and value go in the query.
 */
public class GetUsersByField extends AbsNetworkAction<Object> {

	/**
	 * The path is empty; the field name and value come only from the query map that the controller
	 * sets.
	 */
	public GetUsersByField() {
		super("", ActionMethod.GET, GetUsersByFieldResponseEntity.class);
	}
}
