package co.midalor.sdk.internal.net.action.v2.me.pojo;

import co.midalor.sdk.internal.dao.User;

import java.io.Serializable;
import java.util.List;

/**
 * A contact of the current user: the user, the sources it was found in and its third-party
 * source.
 */
public class Contact implements Serializable {

    private static final long serialVersionUID = 1L;

    public User user;

    /**
     * FacebookContact hides this list with a single String.
     */
    public List<String> source;

    /**
     * Set separately from the source list.
     */
    public String third_party_source;
}
