/*
 * Builds a POST to facebook/message on top of AbsActionWithImage, with a body of message and
 * Facebook token filled in through the nested builder. It hands FacebookErrorEntity.class to the
 * base as the error type, as PostFbBrag does, while the reply itself is read as a plain
 * BaseResponseEntity.
 */
package co.midalor.sdk.internal.net.action.v2.me;

import co.midalor.sdk.internal.net.action.v2.AbsActionWithImage;
import co.midalor.sdk.internal.net.action.v2.IAction;
import co.midalor.sdk.internal.net.action.v2.me.pojo.FacebookErrorEntity;
import co.midalor.sdk.internal.net.action.v2.me.pojo.MessageRequestEntity;
import co.midalor.sdk.internal.net.action.v2.pojo.BaseResponseEntity;

/**
 * Multipart POST of a Facebook message with the image at the image url.
 */
public class PostFacebookMessageWithMedia extends AbsActionWithImage<MessageRequestEntity> {
	private static final String PATH = "facebook/message";

	public PostFacebookMessageWithMedia() {
		super(PATH, ActionMethod.POST, BaseResponseEntity.class, FacebookErrorEntity.class);
	}

	public static class PostFacebookMessageWithMediaEntityBuilder extends IAction.RequestEntityBuilder<MessageRequestEntity> {
		private static final long serialVersionUID = 1L;

		public PostFacebookMessageWithMediaEntityBuilder setFacebookMessage(String message) {
			pEntity.message = message;
			return this;
		}

		/**
		 * Stored in the token field; token_key and token_secret, which the Twitter actions use,
		 * stay unset.
		 */
		public PostFacebookMessageWithMediaEntityBuilder setToken(String token) {
			pEntity.token = token;
			return this;
		}

		@Override
		public MessageRequestEntity initRequestEntityBuilder() {
			pEntity = new MessageRequestEntity();
			return pEntity;
		}
	}
}
