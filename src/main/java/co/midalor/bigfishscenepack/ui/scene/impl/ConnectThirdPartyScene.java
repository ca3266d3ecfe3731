package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;

import co.midalor.sdk.RaveAlreadyAuthenticatedException;

/**
 * The BigFish connect scene shown when no Authenticator is set: the login scene, which installs
 * its own Authenticator while it is resumed.
 */
public class ConnectThirdPartyScene extends RaveLoginScene {

    /**
     * Passes on RaveAlreadyAuthenticatedException from the login scene's constructor; catch it
     * wherever this scene is made.
     */
    public ConnectThirdPartyScene(Activity activity) throws RaveAlreadyAuthenticatedException {
        super(activity);
    }
}
