package co.midalor.sdk.internal.net.action.v2.me.pojo;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Body of the gift posts: the gift, by uuid or key, and the users or external ids it goes to.
 * Fields left unset are not sent.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class GiftRequestEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Gift posts set either a uuid or a key; the other stays null and is left out.
     */
    public String gift_uuid;

    public String gift_key;

    public List<String> user_uuids;

    public List<String> facebook_uids;

    public List<String> gplus_uids;

    public String external_id;

    public String source;

    /**
     * Integer rather than int so that NON_NULL can leave it out; an int would always send 0.
     */
    public Integer count;
}
