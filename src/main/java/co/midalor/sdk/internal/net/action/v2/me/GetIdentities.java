package co.midalor.sdk.internal.net.action.v2.me;

import co.midalor.sdk.internal.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.internal.net.action.v2.me.pojo.GetIdentitiesResponseEntity;

/**
 * GET of the identities merged into the current user, of all applications or of this one.
 */
public class GetIdentities extends AbsNetworkAction<Object> {
	private static final String PATH = "identities";
	private static final String APPLICATION_PATH = "application/identities";

	public GetIdentities() {
		this(false);
	}

	/**
	 * True scopes the request to this application (application/identities); the no-argument form
	 * asks for all identities.
	 */
	public GetIdentities(boolean forApplication) {
		super(forApplication ? APPLICATION_PATH : PATH, ActionMethod.GET, GetIdentitiesResponseEntity.class);
	}
}
