/*
 * Abstract base for image actions. It fixes the content type to IMAGE for every subclass and keeps
 * the image url as extra state. That url is written and read after the base state.
 */
package co.midalor.sdk.internal.net.action.v2;

import co.midalor.sdk.internal.net.action.v2.pojo.ErrorEntity;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Action sent as a multipart request carrying the image file found at its image url.
 */
public abstract class AbsActionWithImage<E> extends AbsNetworkAction<E> {

	private String mImageUrl;

	/**
	 * Falls back to ErrorEntity as the error class when none is given.
	 */
	public AbsActionWithImage(String path, ActionMethod method, Class<?> returnClass) {
		this(path, method, returnClass, ErrorEntity.class);
	}

	public AbsActionWithImage(String path, ActionMethod method, Class<?> returnClass, Class<?> errorClass) {
		super(path, method, returnClass, errorClass, ContentType.IMAGE);
	}

	public String getImageUrl() {
		return mImageUrl;
	}

	public void setImageUrl(String imageUrl) {
		mImageUrl = imageUrl;
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
		// Must come after super.readExternal, in the same order writeExternal uses, or the stream
		// would be read out of step.
		mImageUrl = (String) input.readObject();
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException {
		super.writeExternal(output);
		output.writeObject(mImageUrl);
	}
}
