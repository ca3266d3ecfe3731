package co.midalor.sdk.internal.net.action.v2.me.pojo;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Body of the brag and social message posts: the message and the tokens and recipients the post
 * needs. Fields left unset are not sent.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class MessageRequestEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    public String message;

    /**
     * Used by the Facebook posts; the Twitter posts use token_key and token_secret.
     */
    public String token;

    public String token_key;

    public String token_secret;

    /**
     * Only PostActivityBrags sets recipients.
     */
    public List<String> recipients;
}
