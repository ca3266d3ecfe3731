/*
 * GET action for one application's friend list. The app uuid is kept in a field with a getter,
 * serialized after the base state, and formatted into PATH when the path is read.
 */
package co.midalor.sdk.internal.net.action.v2.me;

import co.midalor.sdk.internal.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.internal.net.action.v2.me.pojo.GetFriendsForApplicationResponseEntity;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * GET of the contacts of the current user who use the given application.
 */
public class GetFriendsForApplication extends AbsNetworkAction<Object> {
	private static final String PATH = "applications/%s/friends";

	private String mAppUuid;

	public GetFriendsForApplication() {
		super(PATH, ActionMethod.GET, GetFriendsForApplicationResponseEntity.class);
	}

	public void setAppUuid(String value) {
		mAppUuid = value;
	}

	public String getAppUuid() {
		return mAppUuid;
	}

	@Override
	public String getPath() {
		// Uuid "a1" gives "applications/a1/friends"; setAppUuid must be called first.
		return String.format(super.getPath(), mAppUuid);
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		// Same order as writeExternal: base state, then the uuid.
		super.readExternal(input);
		mAppUuid = (String) input.readObject();
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException {
		super.writeExternal(output);
		output.writeObject(mAppUuid);
	}
}
