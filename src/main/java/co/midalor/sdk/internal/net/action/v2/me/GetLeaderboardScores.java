/*
 * Describes a GET request for one leaderboard's list of scores. It keeps the leaderboard key and a
 * contacts-only flag, and both shape the request path. Both values also survive Externalizable
 * serialization alongside the superclass state. The query parameter names are public so callers
 * can build the query map for this request.
 */
package co.midalor.sdk.internal.net.action.v2.me;

import co.midalor.sdk.internal.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.internal.net.action.v2.me.pojo.GetLeaderboardScoresResponseEntity;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class GetLeaderboardScores extends AbsNetworkAction<Object> {
	private static final String PATH = "%sapplication/leaderboards/%s/scores%s";

	public static final String QPARAM_USER_UUID = "user_uuid";
	public static final String QPARAM_PAGE = "page";
	public static final String QPARAM_PAGE_SIZE = "page_size";
	public static final String QPARAM_SCORE = "score";
	public static final String QPARAM_ADJACENT = "adjacent";

	private String mLeaderboardKey;

	private boolean contactsOnly;

	public GetLeaderboardScores() {
		this("");
	}

	public GetLeaderboardScores(String key) {
		super(key, ActionMethod.GET, GetLeaderboardScoresResponseEntity.class);
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
		// Fields are read in the same order writeExternal writes them, after the superclass state;
		// reordering either side breaks deserialization.
		mLeaderboardKey = (String) input.readObject();
		contactsOnly = input.readBoolean();
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException {
		super.writeExternal(output);
		output.writeObject(mLeaderboardKey);
		output.writeBoolean(contactsOnly);
	}

	public void setLeaderboardKey(String key) {
		mLeaderboardKey = key;
	}

	public String getLeaderboardKey() {
		return mLeaderboardKey;
	}

	public void setContactsOnly(boolean contactsOnly) {
		this.contactsOnly = contactsOnly;
	}

	public boolean getWithFriends() {
		return contactsOnly;
	}

	@Override
	public String getPath() {
		// The base path is joined directly, with no separator added. With key "weekly" and
		// contactsOnly true the result ends in "application/leaderboards/weekly/scores/contacts";
		// with false it ends in ".../weekly/scores".
		return String.format(PATH, super.getPath(), mLeaderboardKey, contactsOnly ? "/contacts" : "");
	}

}
