/*
 * GET action for a single leaderboard, built from a base path and a key held in a field. The key
 * is serialized after the base state and appended to the base path on each getPath call.
 */
package co.midalor.sdk.internal.net.action.v2.me;

import co.midalor.sdk.internal.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.internal.net.action.v2.me.pojo.GetLeaderboardResponseEntity;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * GET of one leaderboard: the base path, then the leaderboard key.
 */
public class GetLeaderboard extends AbsNetworkAction<Object> {
	private static final String PATH = "application/leaderboards";

	private String mKey;

	public GetLeaderboard() {
		this(PATH);
	}

	/**
	 * CommonApiController passes "leaderboards" here instead of the user path.
	 */
	public GetLeaderboard(String path) {
		super(path, ActionMethod.GET, GetLeaderboardResponseEntity.class);
	}

	public void setKey(String key) {
		mKey = key;
	}

	@Override
	public String getPath() {
		// Joins with a slash instead of formatting, so key "lb7" gives
		// "application/leaderboards/lb7".
		return super.getPath() + "/" + mKey;
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		// Reads back in writeExternal's order: base state, then the key.
		super.readExternal(input);
		mKey = (String) input.readObject();
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException {
		super.writeExternal(output);
		output.writeObject(mKey);
	}
}
