/*
 * A modal confirmation scene built from SignOutScene.xml. The constructor attaches two tap
 * handlers, and each one first logs the tap through auth-flow reporting under the "sign out" label
 * and only then acts, so the report is written even for a cancel.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;
import co.midalor.sdk.MidaLor;

/**
 * Asks the user to confirm signing out. Signing out logs out and completes the scene with
 * RESULT_SUCCESSFUL; cancel, back and close complete it with RESULT_CANCELED.
 */
public class RaveSignOutScene extends ModalWindowScene {

    private static final String XML_RESOURCE_FILE_NAME = "SignOutScene.xml";

    public RaveSignOutScene(Activity activity) {
        super(activity);
        addOnTapListeners();
    }

    private void addOnTapListeners() {
        addOnTapListener("signOut", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getAuthFlowReporting().logUserTap("sign out", "sign out");
                // MidaLor.logOut gives the authentication manager a null listener, so the outcome
                // of the logout never comes back to this scene.
                MidaLor.logOut();
                finish();
            }
        });

        addOnTapListener("cancel", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getAuthFlowReporting().logUserTap("sign out", "cancel");
                // Passing true marks this as the canceled path, while the plain finish() in the
                // sign-out handler is the successful one.
                finish(true);
            }
        });
    }

    @Override
    protected String getXmlResourceFileName() {
        return XML_RESOURCE_FILE_NAME;
    }

    @Override
    protected String getCSSResourceFileName() {
        return "";
    }

    /**
     * Nothing needs setting up once the view exists, because the scene's behavior lives in the tap
     * listeners.
     */
    @Override
    public void onSceneViewCreated(ViewGroup contentGroup) {
    }
}
