/*
 * DELETE action that reuses GetGiftContent's path template, so both address the same gift_contents
 * resource and differ only by method. The external id is kept in a field and formatted in when the
 * path is read.
 */
package co.midalor.sdk.internal.net.action.v2;

import co.midalor.sdk.internal.net.action.v2.pojo.DeleteGiftContentResponseEntity;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * DELETE of the gift key attached to an external id.
 */
public class DeleteGiftContent extends AbsNetworkAction<Object> {

	private String mExternalId;

	public DeleteGiftContent() {
		super(GetGiftContent.PATH, ActionMethod.DELETE, DeleteGiftContentResponseEntity.class);
	}

	public void setExternalId(String externalId) {
		mExternalId = externalId;
	}

	@Override
	public String getPath() {
		// Id "e9" gives "gift_contents/e9"; setExternalId must be called before this.
		return String.format(super.getPath(), mExternalId);
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		// Reads in the order writeExternal wrote: base state first, then the id.
		super.readExternal(input);
		mExternalId = (String) input.readObject();
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException {
		super.writeExternal(output);
		output.writeObject(mExternalId);
	}
}
