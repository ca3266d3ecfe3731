/*
 * Posts a message with a Twitter token key and secret to twitter/message, the body built through
 * the nested builder and the reply read as a plain BaseResponseEntity.
 */
package co.midalor.sdk.internal.net.action.v2.me;

import co.midalor.sdk.internal.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.internal.net.action.v2.IAction;
import co.midalor.sdk.internal.net.action.v2.me.pojo.MessageRequestEntity;
import co.midalor.sdk.internal.net.action.v2.pojo.BaseResponseEntity;

/**
 * POST of a tweet with the user's Twitter token key and secret.
 */
public class PostTwitterMessage extends AbsNetworkAction<MessageRequestEntity> {
	/**
	 * Package-private rather than private so PostTwitterMessageWithMedia can post to the same
	 * path.
	 */
	static final String PATH = "twitter/message";

	public PostTwitterMessage() {
		super(PATH, ActionMethod.POST, BaseResponseEntity.class);
	}

	public static class PostTwitterMessageEntityBuilder extends IAction.RequestEntityBuilder<MessageRequestEntity> {
		private static final long serialVersionUID = 1L;

		public PostTwitterMessageEntityBuilder setTwitterMessage(String message) {
			pEntity.message = message;
			return this;
		}

		/**
		 * The key and the secret go in separate fields; nothing here checks that both are set
		 * before sending.
		 */
		public PostTwitterMessageEntityBuilder setTokenKey(String tokenKey) {
			pEntity.token_key = tokenKey;
			return this;
		}

		public PostTwitterMessageEntityBuilder setTokenSecret(String tokenSecret) {
			pEntity.token_secret = tokenSecret;
			return this;
		}

		@Override
		public MessageRequestEntity initRequestEntityBuilder() {
			pEntity = new MessageRequestEntity();
			return pEntity;
		}
	}
}
