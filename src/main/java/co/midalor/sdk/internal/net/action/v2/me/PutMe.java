/*
 * Sends a PUT with the current user's profile fields and reads the reply as PutMeResponseEntity,
 * the same type PostMeProfileImageUpload uses. Unlike the other builders here, this one writes
 * through the entity's setters instead of public fields.
 */
package co.midalor.sdk.internal.net.action.v2.me;

import co.midalor.sdk.internal.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.internal.net.action.v2.IAction;
import co.midalor.sdk.internal.net.action.v2.me.pojo.PutMeRequestEntity;
import co.midalor.sdk.internal.net.action.v2.me.pojo.PutMeResponseEntity;

import java.util.Date;

/**
 * PUT of the current user's profile fields.
 */
public class PutMe extends AbsNetworkAction<PutMeRequestEntity> {
	private static final String PATH = "";

	public PutMe() {
		super(PATH, ActionMethod.PUT, PutMeResponseEntity.class);
	}

	public static class PutMeRequestEntityBuilder extends IAction.RequestEntityBuilder<PutMeRequestEntity> {
		private static final long serialVersionUID = 1L;

		/**
		 * The Date goes to the entity as is; this builder does no formatting of its own.
		 */
		public PutMeRequestEntityBuilder setBirthdate(Date birthdate) {
			pEntity.setBirthdate(birthdate);
			return this;
		}

		public PutMeRequestEntityBuilder setDisplayName(String displayName) {
			pEntity.setDisplayName(displayName);
			return this;
		}

		public PutMeRequestEntityBuilder setRealName(String name) {
			pEntity.setRealName(name);
			return this;
		}

		public PutMeRequestEntityBuilder setUserName(String username) {
			pEntity.setUsername(username);
			return this;
		}

		public PutMeRequestEntityBuilder setEmail(String email) {
			pEntity.setEmail(email);
			return this;
		}

		/**
		 * Gender is free text here; no set of allowed values is checked.
		 */
		public PutMeRequestEntityBuilder setGender(String gender) {
			pEntity.setGender(gender);
			return this;
		}

		@Override
		public PutMeRequestEntity initRequestEntityBuilder() {
			// Each builder starts from a new PutMeRequestEntity, so fields never set keep whatever
			// that class defaults to.
			pEntity = new PutMeRequestEntity();
			return pEntity;
		}
	}
}
