/*
 * Sends a message with a list of recipient ids as a POST to activities/brags. Callers fill a
 * MessageRequestEntity through the nested builder, and the reply is parsed as a plain
 * BaseResponseEntity.
 */
package co.midalor.sdk.internal.net.action.v2.me;

import co.midalor.sdk.internal.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.internal.net.action.v2.IAction;
import co.midalor.sdk.internal.net.action.v2.me.pojo.MessageRequestEntity;
import co.midalor.sdk.internal.net.action.v2.pojo.BaseResponseEntity;

import java.util.List;

/**
 * POST of a brag to the given Facebook users.
 */
public class PostActivityBrags extends AbsNetworkAction<MessageRequestEntity> {
	private static final String PATH = "activities/brags";

	public PostActivityBrags() {
		super(PATH, ActionMethod.POST, BaseResponseEntity.class);
	}

	public static class PostActivityBragEntityBuilder extends IAction.RequestEntityBuilder<MessageRequestEntity> {
		private static final long serialVersionUID = 1L;

		/**
		 * Despite its name, this sets the message text; each setter returns the builder so calls
		 * chain.
		 */
		public PostActivityBragEntityBuilder setMessageType(String message) {
			pEntity.message = message;
			return this;
		}

		public PostActivityBragEntityBuilder setRecipientsList(List<String> recipients) {
			pEntity.recipients = recipients;
			return this;
		}

		@Override
		public MessageRequestEntity initRequestEntityBuilder() {
			// Creates the entity the setters write into; the token fields stay null.
			pEntity = new MessageRequestEntity();
			return pEntity;
		}
	}
}
