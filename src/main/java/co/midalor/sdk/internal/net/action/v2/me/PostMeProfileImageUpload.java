package co.midalor.sdk.internal.net.action.v2.me;

import co.midalor.sdk.internal.net.action.v2.AbsActionWithImage;
import co.midalor.sdk.internal.net.action.v2.me.pojo.PutMeResponseEntity;

/**
 * Multipart POST of the image at the image url as the current user's profile picture.
 */
public class PostMeProfileImageUpload extends AbsActionWithImage<Object> {
	/**
	 * The request type is Object because no builder is declared here.
	 */
	private static final String PATH = "profile_image";

	public PostMeProfileImageUpload() {
		// The same response class as PutMe.
		super(PATH, ActionMethod.POST, PutMeResponseEntity.class);
	}
}
