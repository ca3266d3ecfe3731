/*
 * Payload of GetUsersByAppUuidResponseEntity: a users list of User records behind a plain getter
 * and setter, null until set.
 */
package co.midalor.sdk.internal.net.action.v2.me.pojo;

import co.midalor.sdk.internal.dao.User;

import java.io.Serializable;
import java.util.List;

public class ContainerForUsersListEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<User> users;

    public List<User> getUsers() {
        return users;
    }

    public void setUsers(List<User> users) {
        this.users = users;
    }
}
