/*
 * Request body holding one User behind a getter and setter; the caller picks which of that user's
 * fields are filled before it is sent.
 */
package co.midalor.sdk.internal.net.action.v2.me.pojo;

import co.midalor.sdk.internal.dao.User;

import java.io.Serializable;

/**
 * Body naming the contact to delete: {"user": {"uuid": ...}}.
 */
public class DeleteContactRequestEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private User user;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
