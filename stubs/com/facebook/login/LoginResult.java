// Stand-in for the Facebook Android SDK 4.x: com.facebook.login.LoginResult (the stand-in never logs in, so none is made).
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {

    private AccessToken accessToken;

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
