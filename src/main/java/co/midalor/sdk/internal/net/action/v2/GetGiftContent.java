/*
 * GET action keyed by an external id. The id is held in a field, written and read after the base
 * state, and formatted into PATH whenever the path is asked for.
 */
package co.midalor.sdk.internal.net.action.v2;

import co.midalor.sdk.internal.net.action.v2.pojo.GetGiftContentResponseEntity;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * GET of the gift key attached to an external id.
 */
public class GetGiftContent extends AbsNetworkAction<Object> {
	/**
	 * Package-visible so that DeleteGiftContent uses the same template.
	 */
	static final String PATH = "gift_contents/%s";

	private String mExternalId;

	public GetGiftContent() {
		super(PATH, ActionMethod.GET, GetGiftContentResponseEntity.class);
	}

	public void setExternalId(String externalId) {
		mExternalId = externalId;
	}

	@Override
	public String getPath() {
		// Id "e9" gives "gift_contents/e9"; setExternalId must come first.
		return String.format(super.getPath(), mExternalId);
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		// Mirrors writeExternal: base state, then the id.
		super.readExternal(input);
		mExternalId = (String) input.readObject();
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException {
		super.writeExternal(output);
		output.writeObject(mExternalId);
	}
}
