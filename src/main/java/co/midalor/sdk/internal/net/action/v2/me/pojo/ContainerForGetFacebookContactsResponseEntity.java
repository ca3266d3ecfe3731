/*
 * Payload of GetFacebookContactsResponseEntity: a users list of FacebookContact entries, each
 * carrying a single source string instead of the list in Contact.
 */
package co.midalor.sdk.internal.net.action.v2.me.pojo;

import java.io.Serializable;
import java.util.List;

public class ContainerForGetFacebookContactsResponseEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<FacebookContact> users;

    public List<FacebookContact> getUsers() {
        return users;
    }

    public void setUsers(List<FacebookContact> users) {
        this.users = users;
    }
}
