/*
 * DELETE action on the fixed "contacts" path. Its type parameter is DeleteContactRequestEntity,
 * and since the path carries no id, nothing else is kept or serialized here.
 */
package co.midalor.sdk.internal.net.action.v2.me;

import co.midalor.sdk.internal.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.internal.net.action.v2.me.pojo.DeleteContactRequestEntity;
import co.midalor.sdk.internal.net.action.v2.pojo.BaseResponseEntity;

/**
 * DELETE of the contact named in the body.
 */
public class DeleteContact extends AbsNetworkAction<DeleteContactRequestEntity> {
	private static final String PATH = "contacts";

	public DeleteContact() {
		super(PATH, ActionMethod.DELETE, BaseResponseEntity.class);
	}
}
