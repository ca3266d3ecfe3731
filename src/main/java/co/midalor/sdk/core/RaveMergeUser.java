package co.midalor.sdk.core;

/**
 * The user that an account conflict would merge the current user into.
 */
public interface RaveMergeUser extends RaveUser {

    /**
     * The only member this adds to RaveUser.
     */
    public String getSelectedAppDataKey();
}
