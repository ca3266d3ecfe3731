package co.midalor.sdk.internal.core.auth;

import co.midalor.sdk.core.RaveUser.RaveUserState;

/**
 * The little the login system keeps about the current user between runs: session id, identity,
 * account state and whether the user logged out. A new meta user has state NONE.
 */
public class RaveMetaUser {

    private String sid;
    private String raveId;
    private String username;
    private String displayName;
    /**
     * No null check is made on this field, so setState(null) replaces NONE and getState then
     * returns null.
     */
    private RaveUserState state = RaveUserState.NONE;
    private boolean didLogOut;

    public RaveMetaUser() {
    }

    /**
     * Sets only the logout flag. All identity fields stay null and state stays NONE, as with the
     * no-argument constructor.
     */
    public RaveMetaUser(boolean didLogOut) {
        this.didLogOut = didLogOut;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getRaveId() {
        return raveId;
    }

    public void setRaveId(String raveId) {
        this.raveId = raveId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public RaveUserState getState() {
        return state;
    }

    public void setState(RaveUserState state) {
        this.state = state;
    }

    public boolean didLogOut() {
        return didLogOut;
    }

    public void setDidLogOut(boolean didLogOut) {
        this.didLogOut = didLogOut;
    }

    /**
     * The session id is left out, so logging a meta user does not leak it.
     */
    @Override
    public String toString() {
        // A null field prints as the text null.
        return "RaveMetaUser{raveId=" + raveId + ", username=" + username + ", displayName=" + displayName
                + ", state=" + state + ", didLogOut=" + didLogOut + "}";
    }
}
