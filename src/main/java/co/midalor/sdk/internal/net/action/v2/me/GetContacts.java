package co.midalor.sdk.internal.net.action.v2.me;

import co.midalor.sdk.internal.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.internal.net.action.v2.me.pojo.GetContactsResponseEntity;

/**
 * GET of the contacts of the current user; the query may add the third-party source, offset and limit.
 */
public class GetContacts extends AbsNetworkAction<Object> {
	/**
	 * The path alone names all contacts; source, offset and limit come only through the query.
	 */
	private static final String PATH = "contacts";

	public GetContacts() {
		super(PATH, ActionMethod.GET, GetContactsResponseEntity.class);
	}
}
