/*
 * GET action for an application's users. The app uuid fills PATH when the path is read. The
 * exclusion flag and the count go straight into the inherited query map pQueryMap instead of into
 * fields.
 */
package co.midalor.sdk.internal.net.action.v2.me;

import co.midalor.sdk.internal.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.internal.net.action.v2.me.pojo.GetUsersByAppUuidResponseEntity;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * GET of random users of an application; the query says how many and whether contacts are left
 * out.
 */
public class GetMeUsersByAppUuid extends AbsNetworkAction<Object> {
	private static final String PATH = "applications/%s/users";

	private String mAppUuid;

	public GetMeUsersByAppUuid() {
		super(PATH, ActionMethod.GET, GetUsersByAppUuidResponseEntity.class);
	}

	public void setAppUuid(String appUuid) {
		mAppUuid = appUuid;
	}

	/**
	 * Stored as text, so true gives exclude_contacts "true".
	 */
	public void setExcludeContacts(boolean excludeContacts) {
		pQueryMap.put("exclude_contacts", Boolean.toString(excludeContacts));
	}

	/**
	 * Stored as decimal text, so a limit of 5 becomes "5".
	 */
	public void setLimit(int limit) {
		pQueryMap.put("limit", Integer.toString(limit));
	}

	@Override
	public String getPath() {
		// Uuid "a1" gives "applications/a1/users"; setAppUuid must be called first.
		return String.format(super.getPath(), mAppUuid);
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		// Only the uuid is read here, after the base state; the query entries are not part of this
		// class's own serialization.
		super.readExternal(input);
		mAppUuid = (String) input.readObject();
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException {
		super.writeExternal(output);
		output.writeObject(mAppUuid);
	}
}
