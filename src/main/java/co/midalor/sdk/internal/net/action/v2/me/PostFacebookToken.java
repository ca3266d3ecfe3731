package co.midalor.sdk.internal.net.action.v2.me;

import co.midalor.sdk.internal.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.internal.net.action.v2.me.pojo.FacebookErrorEntity;
import co.midalor.sdk.internal.net.action.v2.me.pojo.FacebookResponseEntity;
import co.midalor.sdk.internal.net.action.v2.me.pojo.PostFacebookContactsRequestEntity;

/**
 * POST of the current user's Facebook token.
 */
public class PostFacebookToken extends AbsNetworkAction<PostFacebookContactsRequestEntity> {
	/**
	 * Root of the other facebook paths, facebook/brag and facebook/message.
	 */
	private static final String PATH = "facebook";

	public PostFacebookToken() {
		// The response wraps its data under a facebook key in ContainerForFacebook, and errors
		// come back as FacebookErrorEntity.
		super(PATH, ActionMethod.POST, FacebookResponseEntity.class, FacebookErrorEntity.class);
	}

	/**
	 * Builds the {"facebook": {"token": ...}} body, as PostContacts does for Facebook;
	 * PostMeFacebookContacts sends the same body.
	 */
	public static class PostFacebookTokenRequestEntityBuilder extends PostContacts.PostFacebookContactsRequestEntityBuilder {
		private static final long serialVersionUID = 1L;
	}
}
