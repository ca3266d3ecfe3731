package co.midalor.sdk.internal.net.controllers;

/**
 * An API area: its path segment on the server.
 */
public interface IApiController {

    /**
     * UserApiController, for one, passes "users" to its base constructor as its path segment.
     */
    String getApiControllerPathSegment();

    void terminate();
}
