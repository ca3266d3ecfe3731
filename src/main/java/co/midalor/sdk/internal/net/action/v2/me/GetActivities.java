/*
 * GET action whose feed type is held in a field. The type is written and read after the base state
 * and turned into the last path segment each time the path is read.
 */
package co.midalor.sdk.internal.net.action.v2.me;

import co.midalor.sdk.internal.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.internal.net.action.v2.enums.FeedType;
import co.midalor.sdk.internal.net.action.v2.me.pojo.GetActivitiesByQueryResponseEntity;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * GET of an activity feed, named in lower case after the path; the query gives offset, order and
 * anchor.
 */
public class GetActivities extends AbsNetworkAction<Object> {
	private static final String PATH = "activities/%s";

	private FeedType mFeedType;

	public GetActivities() {
		super(PATH, ActionMethod.GET, GetActivitiesByQueryResponseEntity.class);
	}

	public void setFeedType(FeedType feedType) {
		mFeedType = feedType;
	}

	@Override
	public String getPath() {
		// FRIENDS gives "activities/friends". setFeedType must be called first, since a null type
		// throws NullPointerException here.
		return String.format(super.getPath(), mFeedType.name().toLowerCase());
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
		// The enum is written as an object, so Java serialization stores its name and resolves it
		// back to the constant.
		mFeedType = (FeedType) input.readObject();
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException {
		super.writeExternal(output);
		output.writeObject(mFeedType);
	}
}
