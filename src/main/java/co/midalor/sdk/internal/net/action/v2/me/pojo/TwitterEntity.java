/*
 * Holds a Twitter token key, secret and connected flag. Jackson maps them to token_key,
 * token_secret and connected and leaves out null values. Java externalization writes the three
 * fields in a fixed order.
 */
package co.midalor.sdk.internal.net.action.v2.me.pojo;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class TwitterEntity implements Externalizable {
	private static final String TAG = TwitterEntity.class.getSimpleName();
	
	private String mKey;
	private String mSecret;
	private boolean mConnected;

	/**
	 * The same JSON name is on the getter and the setter, so reading and writing both use
	 * token_key.
	 */
	@JsonProperty("token_key")
	public String getKey() {
		return mKey;
	}

	@JsonProperty("token_key")
	public void setKey(String key) {
		mKey = key;
	}

	@JsonProperty("token_secret")
	public String getSecret() {
		return mSecret;
	}

	@JsonProperty("token_secret")
	public void setSecret(String secret) {
		mSecret = secret;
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
		// Must read key, secret, then connected, the order writeExternal uses. The stream holds no
		// names, so any mismatch assigns the wrong values.
		mKey = (String) in.readObject();
		mSecret = (String) in.readObject();
		mConnected = in.readBoolean();
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(mKey);
		out.writeObject(mSecret);
		out.writeBoolean(mConnected);
	}
}
