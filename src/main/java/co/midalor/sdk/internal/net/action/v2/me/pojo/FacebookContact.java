package co.midalor.sdk.internal.net.action.v2.me.pojo;

/**
 * A contact found on Facebook; its single source hides the source list of Contact.
 */
public class FacebookContact extends Contact {

    private static final long serialVersionUID = 1L;

    /**
     * Code typed as Contact still sees the inherited list, not this string.
     */
    public String source;
}
