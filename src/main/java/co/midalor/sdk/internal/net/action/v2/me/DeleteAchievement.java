/*
 * DELETE action for one achievement. The uuid is kept in a field, serialized after the base state,
 * and formatted into PATH on each getPath call.
 */
package co.midalor.sdk.internal.net.action.v2.me;

import co.midalor.sdk.internal.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.internal.net.action.v2.pojo.BaseResponseEntity;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * DELETE of one achievement of the current user.
 */
public class DeleteAchievement extends AbsNetworkAction<Object> {
	private static final String PATH = "application/achievements/%s";

	private String mAchievementUuid;

	public DeleteAchievement() {
		super(PATH, ActionMethod.DELETE, BaseResponseEntity.class);
	}

	public void setAchievementUuid(String value) {
		mAchievementUuid = value;
	}

	@Override
	public String getPath() {
		// Uuid "ac1" gives "application/achievements/ac1"; setAchievementUuid must be called
		// first.
		return String.format(super.getPath(), mAchievementUuid);
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		// Reads the fields in the order writeExternal wrote them: base state, then the uuid.
		super.readExternal(input);
		mAchievementUuid = (String) input.readObject();
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException {
		super.writeExternal(output);
		output.writeObject(mAchievementUuid);
	}
}
