/*
 * Holds the Google+ token, key, secret and connected flag. Jackson maps the connected flag to
 * "connected" and names the other fields from their getters, leaving out nulls. Java
 * externalization writes the four fields in a fixed order.
 */
package co.midalor.sdk.internal.net.action.v2.me.pojo;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class GplusEntity implements Externalizable {
	private static final String TAG = GplusEntity.class.getSimpleName();

	private String mToken;
	private String mKey;
	private String mSecret;
	private boolean mConnected;

	public String getKey() {
		return mKey;
	}

	public void setKey(String key) {
		mKey = key;
	}

	public String getSecret() {
		return mSecret;
	}

	public void setSecret(String secret) {
		mSecret = secret;
	}

	public String getToken() {
		return mToken;
	}

	public void setToken(String token) {
		mToken = token;
	}

	@JsonProperty("connected")
	public boolean isConnected() {
		return mConnected;
	}

	@JsonProperty("connected")
	public void setConnected(boolean connected) {
		mConnected = connected;
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		// Must read token, key, secret, then connected, the same order writeExternal uses. The
		// stream has no field names, so any mismatch assigns values to the wrong fields.
		mToken = (String) in.readObject();
		mKey = (String) in.readObject();
		mSecret = (String) in.readObject();
		mConnected = in.readBoolean();
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// The strings go through writeObject so that null values survive the round trip.
		out.writeObject(mToken);
		out.writeObject(mKey);
		out.writeObject(mSecret);
		out.writeBoolean(mConnected);
	}
}
