/*
 * Posts a message and a Facebook token to facebook/brag, with the same body type and error class
 * as PostFacebookMessageWithMedia but extending AbsNetworkAction instead of AbsActionWithImage.
 */
package co.midalor.sdk.internal.net.action.v2.me;

import co.midalor.sdk.internal.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.internal.net.action.v2.IAction;
import co.midalor.sdk.internal.net.action.v2.me.pojo.FacebookErrorEntity;
import co.midalor.sdk.internal.net.action.v2.me.pojo.MessageRequestEntity;
import co.midalor.sdk.internal.net.action.v2.pojo.BaseResponseEntity;

/**
 * POST of a brag to the current user's Facebook wall.
 */
public class PostFbBrag extends AbsNetworkAction<MessageRequestEntity> {
	private static final String PATH = "facebook/brag";

	public PostFbBrag() {
		super(PATH, ActionMethod.POST, BaseResponseEntity.class, FacebookErrorEntity.class);
	}

	public static class PostFbBragRequestEntityBuilder extends IAction.RequestEntityBuilder<MessageRequestEntity> {
		private static final long serialVersionUID = 1L;

		/**
		 * Writes the same token field that the setToken of PostFacebookMessageWithMedia fills.
		 */
		public PostFbBragRequestEntityBuilder setFbToken(String token) {
			pEntity.token = token;
			return this;
		}

		public PostFbBragRequestEntityBuilder setMessage(String message) {
			pEntity.message = message;
			return this;
		}

		@Override
		public MessageRequestEntity initRequestEntityBuilder() {
			// A fresh entity per builder; recipients and the Twitter token fields stay null.
			pEntity = new MessageRequestEntity();
			return pEntity;
		}
	}
}
