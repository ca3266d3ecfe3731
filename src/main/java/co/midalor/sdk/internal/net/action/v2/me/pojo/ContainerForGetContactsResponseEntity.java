/*
 * Payload holding the users list of Contact entries, shared by the GetContacts,
 * GetAchievementNextContacts and GetFriendsForApplication responses.
 */
package co.midalor.sdk.internal.net.action.v2.me.pojo;

import java.io.Serializable;
import java.util.List;

public class ContainerForGetContactsResponseEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Contact> users;

    public List<Contact> getUsers() {
        return users;
    }

    public void setUsers(List<Contact> users) {
        this.users = users;
    }
}
