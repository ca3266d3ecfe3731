/*
 * Sends the Twitter message through AbsActionWithImage to the same path as PostTwitterMessage,
 * reusing its body type and builder.
 */
package co.midalor.sdk.internal.net.action.v2.me;

import co.midalor.sdk.internal.net.action.v2.AbsActionWithImage;
import co.midalor.sdk.internal.net.action.v2.me.pojo.MessageRequestEntity;
import co.midalor.sdk.internal.net.action.v2.pojo.BaseResponseEntity;

/**
 * Multipart POST of a tweet with the image at the image url.
 */
public class PostTwitterMessageWithMedia extends AbsActionWithImage<MessageRequestEntity> {

	public PostTwitterMessageWithMedia() {
		super(PostTwitterMessage.PATH, ActionMethod.POST, BaseResponseEntity.class);
	}

	/**
	 * Inherited setters return PostTwitterMessageEntityBuilder, so a chained expression has that
	 * static type rather than this one.
	 */
	public static class PostTwitterMessageWithMediaEntityBuilder extends PostTwitterMessage.PostTwitterMessageEntityBuilder {
		private static final long serialVersionUID = 1L;
	}
}
