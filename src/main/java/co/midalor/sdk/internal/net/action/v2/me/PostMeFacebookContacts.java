package co.midalor.sdk.internal.net.action.v2.me;

import co.midalor.sdk.internal.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.internal.net.action.v2.me.pojo.FacebookErrorEntity;
import co.midalor.sdk.internal.net.action.v2.me.pojo.PostFacebookContactsRequestEntity;
import co.midalor.sdk.internal.net.action.v2.me.pojo.PostMeFacebookContactsResponseEntity;

/**
 * POST of the Facebook token so the server adds the user's Facebook friends as contacts.
 */
public class PostMeFacebookContacts extends AbsNetworkAction<PostFacebookContactsRequestEntity> {
	private static final String PATH = "contacts/facebook";

	/**
	 * No builder is declared here; the body is built with
	 * PostContacts.PostFacebookContactsRequestEntityBuilder or PostFacebookToken's subclass of it.
	 */
	public PostMeFacebookContacts() {
		super(PATH, ActionMethod.POST, PostMeFacebookContactsResponseEntity.class, FacebookErrorEntity.class);
	}
}
