package co.midalor.sdk.internal.net.action.v2.me;

import co.midalor.sdk.internal.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.internal.net.action.v2.me.pojo.FacebookErrorEntity;
import co.midalor.sdk.internal.net.action.v2.me.pojo.GetFacebookContactsResponseEntity;

/**
 * GET of the contacts of the current user found on Facebook.
 */
public class GetFacebookContacts extends AbsNetworkAction<Object> {
	private static final String PATH = "contacts/facebook";

	/**
	 * Passes its own error class, FacebookErrorEntity, for failed responses.
	 */
	public GetFacebookContacts() {
		super(PATH, ActionMethod.GET, GetFacebookContactsResponseEntity.class, FacebookErrorEntity.class);
	}
}
