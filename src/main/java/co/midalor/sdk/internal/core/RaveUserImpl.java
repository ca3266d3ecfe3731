/*
 * Wraps a DAO User and exposes its fields through the RaveUser interface, mostly as direct getters
 * and setters. The no-argument constructor leaves the wrapped user null until setUserData supplies
 * one. setUsername, setRealName, setPictureURL and setGender skip the write when no user is set,
 * while the other accessors read or write through it directly.
 */
package co.midalor.sdk.internal.core;

import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.internal.dao.User;

import java.util.Date;

public class RaveUserImpl implements RaveUser {
	public User getDaoUser() {
		return daoUser;
	}

	/**
	 * Backing record; every getter and setter reads or writes through it.
	 */
	private User daoUser;

	public RaveUserImpl() {

	}

	public RaveUserImpl(User user) {
		daoUser = user;
	}

	public void setUserData(User user) {
		daoUser = user;
	}

	@Override
	public String getDisplayName() {
		return daoUser.getDisplayName();
	}

	@Override
	public void setDisplayName(String username) {
		daoUser.setDisplayName(username);
	}

	@Override
	public String getUsername() {
		return daoUser.getUsername();
	}

	@Override
	public void setUsername(String username) {
		if (daoUser != null)
			daoUser.setUsername(username);
	}

	@Override
	public String getEmail() {
		return daoUser.getEmail();
	}

	@Override
	public void setEmail(String email) {
		daoUser.setEmail(email);
	}

	@Override
	public String getRaveId() {
		return daoUser.getUuid();
	}

	@Override
	public String getRealName() {
		return daoUser.getName();
	}

	@Override
	public void setRealName(String realname) {
		if (daoUser != null)
			daoUser.setName(realname);
	}

	@Override
	public String getFacebookId() {
		return daoUser.getFbUid();
	}

	@Override
	public String getTwitterId() {
		return daoUser.getTwUid();
	}

	@Override
	public String getGooglePlusId() {
		return daoUser.getGplusUid();
	}

	@Override
	public String getThirdPartyId() {
		return daoUser.getThirdPartyId();
	}

	/**
	 * A size query is appended only when the image source is exactly "facebook" and the URL is
	 * non-null, so "<url>" becomes "<url>?width=100&height=100". Any other source returns the
	 * stored URL unchanged, which may be null.
	 */
	@Override
	public String getPictureURL() {
		if (daoUser.getPImageSource() != null && daoUser.getPImageUrl() != null && daoUser.getPImageSource().equals("facebook")) {
			return daoUser.getPImageUrl() + "?width=100&height=100";
		}
		return daoUser.getPImageUrl();
	}

    @Override
    public void setPictureURL(String strimage) {
        if (daoUser != null) {
            daoUser.setPImageUrl(strimage);
        }
    }

	@Override
	public String getGender() {
		return daoUser.getGender();
	}

	@Override
	public void setGender(String gender) {
		if (daoUser != null)
			daoUser.setGender(gender);
	}

	@Override
	public Date getBirthdate() {
		return daoUser.getBirthdate();
	}

	@Override
	public void setBirthdate(Date date) {
		daoUser.setBirthdate(date);
	}

	@Override
	public boolean isGuest() {
		// True only when the stored state is exactly "anonymous".
		return getAccountState().equals(RaveUserState.ANONYMOUS);
	}

	/**
	 * Compares the stored state string case-sensitively. A null or unrecognized value such as
	 * "Authenticated" maps to NONE.
	 */
	@Override
	public RaveUserState getAccountState() {
		String state = daoUser.getState();
		if (state == null) {
			return RaveUserState.NONE;
		}
		if (state.equals("anonymous")) {
			return RaveUserState.ANONYMOUS;
		} else if (state.equals("authenticated")) {
			return RaveUserState.AUTHENTICATED;
		} else if (state.equals("personalized")) {
			return RaveUserState.PERSONALIZED;
		}
		return RaveUserState.NONE;
	}
}
