/*
 * Defines a POST action that uploads contacts, with a path derived from the ContactsSource it
 * holds. It also defines three request entity builders, one per upload shape: a Facebook token, a
 * Google Plus token with an app id, and plain lists of usernames, emails or uuids. The source must
 * be set before the path is requested. It is written after the superclass state, so
 * deserialization restores it in that same order.
 */
package co.midalor.sdk.internal.net.action.v2.me;

import co.midalor.sdk.internal.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.internal.net.action.v2.IAction;
import co.midalor.sdk.internal.net.action.v2.enums.ContactsSource;
import co.midalor.sdk.internal.net.action.v2.me.pojo.FacebookEntity;
import co.midalor.sdk.internal.net.action.v2.me.pojo.GplusEntity;
import co.midalor.sdk.internal.net.action.v2.me.pojo.PostContactsRequestEntity;
import co.midalor.sdk.internal.net.action.v2.me.pojo.PostFacebookContactsRequestEntity;
import co.midalor.sdk.internal.net.action.v2.me.pojo.PostGplusContactsRequestEntity;
import co.midalor.sdk.internal.net.action.v2.pojo.App;
import co.midalor.sdk.internal.net.action.v2.pojo.BaseResponseEntity;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

/**
 * POST that uploads contacts to the contacts path of the selected source.
 */
public class PostContacts<E> extends AbsNetworkAction<E> {
	/**
	 * Base segment handed to ContactsSource.getPathWithSource, which derives the source-specific
	 * path.
	 */
	private static final String PATH = "contacts";

	private ContactsSource mContactsSource;

	public PostContacts() {
		this(PATH);
	}

	public PostContacts(Class<?> entityClass) {
		super(PATH, ActionMethod.POST, BaseResponseEntity.class, entityClass);
	}

	/**
	 * The key goes only to the superclass; getPath does not read it and always starts from PATH.
	 */
	public PostContacts(String key) {
		super(key, ActionMethod.POST, BaseResponseEntity.class);
	}

	public void setSource(final ContactsSource contactsSource) {
		mContactsSource = contactsSource;
	}

	public ContactsSource getSource() {
		return mContactsSource;
	}

	@Override
	public String getPath() {
		// Needs a source from setSource or readExternal first.
		return mContactsSource.getPathWithSource(PATH);
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
		// Must read in the same order writeExternal writes, after the superclass fields.
		mContactsSource = (ContactsSource) input.readObject();
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException {
		super.writeExternal(output);
		output.writeObject(mContactsSource);
	};

	public static class PostFacebookContactsRequestEntityBuilder extends IAction.RequestEntityBuilder<PostFacebookContactsRequestEntity> {
		private static final long serialVersionUID = -1961379013031895166L;

		/**
		 * Setters on these builders reach into pEntity, so they rely on initRequestEntityBuilder
		 * having created the entity and its nested objects first.
		 */
		public PostFacebookContactsRequestEntityBuilder setFacebookToken(final String token) {
			pEntity.getFacebookEntity().setToken(token);
			return this;
		}

		@Override
		public PostFacebookContactsRequestEntity initRequestEntityBuilder() {
			pEntity = new PostFacebookContactsRequestEntity();
			pEntity.setFacebookEntity(new FacebookEntity());
			return pEntity;
		}

	}

	public static class PostGplusContactsRequestEntityBuilder extends IAction.RequestEntityBuilder<PostGplusContactsRequestEntity> {
		private static final long serialVersionUID = -1961379013031895166L;

		public PostGplusContactsRequestEntityBuilder setGplusToken(final String token) {
			pEntity.getGplusEntity().setToken(token);
			return this;
		}

		public PostGplusContactsRequestEntityBuilder setAppUUID(final String appUUID) {
			pEntity.getApp().setUUID(appUUID);
			return this;
		}

		@Override
		public PostGplusContactsRequestEntity initRequestEntityBuilder() {
			// Creates the nested Google Plus and App objects so setGplusToken and setAppUUID have
			// objects to fill.
			pEntity = new PostGplusContactsRequestEntity();
			pEntity.setGplusEntity(new GplusEntity());
			pEntity.setApp(new App());
			return pEntity;
		}

	}

	public static class PostContactsRequestEntityBuilder extends IAction.RequestEntityBuilder<PostContactsRequestEntity> {
		private static final long serialVersionUID = -1961379013031895166L;

		public PostContactsRequestEntityBuilder setUsers(List<String> usernames) {
			pEntity.setUsernames(usernames);
			return this;
		}

		public PostContactsRequestEntityBuilder setEmails(List<String> emails) {
			pEntity.setEmails(emails);
			return this;
		}

		public PostContactsRequestEntityBuilder setUUIDs(List<String> uuids) {
			pEntity.setUUIDS(uuids);
			return this;
		}

		public PostContactsRequestEntityBuilder setSources(ContactsSource source) {
			// Sends the enum name lowercased, so CONTACTS becomes "contacts" and GG becomes "gg".
			pEntity.setSource(source.name().toLowerCase());
			return this;
		}

		@Override
		public PostContactsRequestEntity initRequestEntityBuilder() {
			pEntity = new PostContactsRequestEntity();
			return pEntity;
		}
	}

}
