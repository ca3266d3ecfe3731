/*
 * Carries the state of a Facebook link (user id, token, refresh and receive times, and the invalid
 * and connected flags) in two forms: Jackson JSON and Java externalization. For JSON, Jackson
 * takes the names in the JsonProperty annotations on the accessors, and the class-level NON_NULL
 * setting leaves null values out of the output. For externalization, writeExternal and
 * readExternal exchange fields by position, because the stream holds no names. The two methods
 * must keep the same order.
 */
package co.midalor.sdk.internal.net.action.v2.me.pojo;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Date;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class FacebookEntity implements Externalizable {
	private static final String TAG = FacebookEntity.class.getSimpleName();
	
	private Date mRefreshedAt;
	private Date mReceivedAt;
	private String mFbUserId;
	private boolean mInvalid;
	private String mToken;
	private String mGAVersion;
	private boolean mConnected;

	@JsonProperty("refreshed_at")
	public Date getRefreshedAt() {
		return mRefreshedAt;
	}

	@JsonProperty("refreshed_at")
	public void setRefreshedAt(Date refreshedAt) {
		this.mRefreshedAt = refreshedAt;
	}

	public Date getReceivedAt() {
		return mReceivedAt;
	}

	@JsonProperty("received_at")
	public void setReceivedAt(Date receivedAt) {
		this.mReceivedAt = receivedAt;
	}

	@JsonProperty("fb_userid")
	public String getFbUserId() {
		return mFbUserId;
	}

	@JsonProperty("fb_userid")
	public void setFbUserId(String fbUserId) {
		this.mFbUserId = fbUserId;
	}

	@JsonProperty("invalid")
	public boolean isInvalid() {
		return mInvalid;
	}

	@JsonProperty("invalid")
	public void setInvalid(boolean invalid) {
		this.mInvalid = invalid;
	}

	public String getToken() {
		return mToken;
	}

	public void setToken(String token) {
		mToken = token;
	}

	@JsonProperty("ga_version")
	public String getGAVersion() {
		// A version that was never set reads as "2.0", so this getter never returns null.
		return mGAVersion == null ? "2.0" : mGAVersion;
	}

	@JsonProperty("ga_version")
	public void setGAVersion(String gAVersion) {
		mGAVersion = gAVersion;
	}
	
	@JsonProperty("connected")
	public boolean isConnected() {
		return mConnected;
	}

	@JsonProperty("connected")
	public void setConnected(boolean connected) {
		mConnected = connected;
	}

	/**
	 * Reads the fields in exactly the order writeExternal writes them: id, invalid, received,
	 * refreshed, token, connected. Changing one method without the other shifts every later field
	 * and can fail the casts.
	 */
	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {	
		mFbUserId = (String) in.readObject();
		mInvalid = in.readBoolean();
		mReceivedAt = (Date) in.readObject();
		mRefreshedAt = (Date) in.readObject();
		mToken = (String) in.readObject();
		mConnected = in.readBoolean();
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// Strings and dates go through writeObject, so null values are written and read back as
		// null.
		out.writeObject(mFbUserId);
		out.writeBoolean(mInvalid);
		out.writeObject(mReceivedAt);
		out.writeObject(mRefreshedAt);
		out.writeObject(mToken);
		out.writeBoolean(mConnected);
	}
}
