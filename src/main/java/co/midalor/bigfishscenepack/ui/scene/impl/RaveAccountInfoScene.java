/*
 * Shows a modal account screen where the current user sees their email, edits a display name in
 * the email text field and picks a profile picture, then saves both. A picked picture is held as a
 * local path in mPendingFields and shown from disk until save. Saving validates the name, pushes
 * it with pushUserChanges, uploads any pending picture, refreshes the current user and then
 * finishes; each step starts only from the previous step's success callback. mPendingSaveMode
 * makes back discard pending edits instead of closing the scene. The scene observes current-user
 * changes between onResume and onPause and reloads the email label and picture on each change.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import co.midalor.bigfishscenepack.BFIDConnectPlugin;
import co.midalor.bigfishscenepack.BigFishProfilePictureLoader;
import co.midalor.bigfishscenepack.BigFishSceneCompleteListener;
import co.midalor.bigfishscenepack.BigFishSignUpData;
import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;
import co.midalor.sdk.RaveCallbackResult;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveNoNetworkException;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.core.RaveUsersManager;
import co.midalor.sdk.ui.RaveProgressDisplay;
import co.midalor.sdk.ui.xmlscene.builder.widget.EditProfilePictureWidget;
import co.midalor.util.logger.RaveLog;
import co.midalor.xmlscene.util.XMLSceneUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class RaveAccountInfoScene extends ModalWindowScene implements RaveUsersManager.RaveCurrentUserObserver {

    public static final String SCENE_NAME = "AccountInfo";
    private static final String TAG = RaveAccountInfoScene.class.getSimpleName();

    private static final String SCREEN_NAME_FIELD = "screenName";
    private static final String PROFILE_PICTURE_FIELD = "profilePicture";

    private TextView mEmailAddressLabel;
    private Button mSaveAndCloseButton;
    private EditProfilePictureWidget mProfilePictureWidget;
    /**
     * Edits not yet saved, keyed by SCREEN_NAME_FIELD or PROFILE_PICTURE_FIELD. A picture value is
     * a local file path, which both updateProfilePicture and the upload in saveProfile read;
     * cancel clears the whole map.
     */
    private Map<String, String> mPendingFields = new HashMap<String, String>();
    /**
     * True while a picked picture awaits saving or a push is in flight, and onBackPressed then
     * cancels pending edits rather than closing. The push callback sets it back to false.
     */
    private boolean mPendingSaveMode = false;

    /**
     * Layout file returned by getXmlResourceFileName; setXmlFilename replaces it.
     */
    private String xmlFilename = "AccountInfoScene.xml";

    public RaveAccountInfoScene(Activity activity) {
        super(activity);
        addOnTapListeners();
    }

    public void setXmlFilename(String xmlFilename) {
        this.xmlFilename = xmlFilename;
    }


    /**
     * Called by the users manager while this scene is registered, from onResume to onPause. The
     * changed field names are ignored, and the email label and picture are both reloaded.
     */
    @Override
    public void userChanged(Collection<String> fields) {
        refreshControls();
    }


    @Override
    protected String getXmlResourceFileName() {
        return xmlFilename;
    }


    @Override
    public void onSceneViewCreated(ViewGroup viewGroup) {

        // Find relevant widgets in view
        mEmailAddressLabel = (TextView)findViewByXMLId("email-address-label");
        mSaveAndCloseButton = (Button)findViewByXMLId("save-button");
        mProfilePictureWidget = (EditProfilePictureWidget)findWidgetById("profile-picture-widget", EditProfilePictureWidget.class);

        // Set up profile picture widget to load profile picture after changes
        if (mProfilePictureWidget != null) {
            mProfilePictureWidget.setSceneContext(this);
            mProfilePictureWidget.setListener(new EditProfilePictureWidget.ProfilePictureListener() {
                @Override
                public void profilePictureSelected(String pictureURL) {
                    // Keeps the picked picture only as a pending local path, and nothing is
                    // uploaded until save. updateProfilePicture then shows it from disk.
                    mPendingFields.put(PROFILE_PICTURE_FIELD, pictureURL);
                    mPendingSaveMode = true;
                    updateProfilePicture();
                }

                @Override
                public void onError(RaveException e) {
                    // An offline error shows the no-connection dialog, and a null exception shows
                    // nothing.
                    if (e instanceof RaveNoNetworkException) {
                        showNoConnectionDialog();
                    } else if (e != null) {
                        showErrorAlertDialog(e.getMessages());
                    }
                }
            });
        }


        if (mEmailTextField != null) {
            mEmailTextField.setInputType(InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS |
                    InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            mEmailTextField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

            // Pressing Enter or the Done action clicks the save button, following the same path as
            // tapping it. Returning false lets the editor also carry out its default action.
            mEmailTextField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE)) {
                        if (mSaveAndCloseButton != null) {
                            mSaveAndCloseButton.performClick();
                        }
                    }

                    return false;
                }
            });

            String displayName = null;
            if (MidaLor.getCurrentUser() != null) {
                displayName = MidaLor.getCurrentUser().getDisplayName();
            }

            // Prefills the current display name with the cursor placed at its end; an empty or
            // missing name leaves the field blank.
            if (!TextUtils.isEmpty(displayName)) {
                mEmailTextField.setText(displayName);
                mEmailTextField.setSelection(displayName.length());
            } else {
                mEmailTextField.setText("");
            }

            // A non-empty pending screen name overrides the prefilled display name.
            if (mPendingFields.get(SCREEN_NAME_FIELD) != null) {
                String pendingScreenName = mPendingFields.get(SCREEN_NAME_FIELD);
                if (!TextUtils.isEmpty(pendingScreenName)) {
                    mEmailTextField.setText(pendingScreenName);
                    mEmailTextField.setSelection(pendingScreenName.length());
                }
            }
        }
        
        updateLabels();
        updateProfilePicture();

        // Get user from server
        MidaLor.usersManager.updateCurrent(new RaveCompletionListener() {

            @Override
            public void onComplete(RaveException e) {
                updateLabels();
            }
        });

        // Add automation support
        addAutomationSupport();
    }


    private void addOnTapListeners() {

        // Handle sign out button clicks
        addOnTapListener("handleSignOut", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAuthFlowReporting().logUserTap("sign out");
                final RaveSignOutScene signOutScene = new RaveSignOutScene(getActivity());
                signOutScene.setSceneCompleteListener(new BigFishSceneCompleteListener() {

                    @Override
                    public void onSceneComplete(RaveCallbackResult result, BigFishSignUpData signUpData, RaveException e) {
                        // Only success and error are handled here. Success closes this scene,
                        // error is passed on to this scene's own completion listener, and any
                        // other result leaves the scene open.
                        switch (result) {
                            case RESULT_SUCCESSFUL:
                                finish();
                                break;
                            case RESULT_ERROR:
                                raiseSceneCompleteEvent(result, signUpData, e);
                                break;
                        }
                    }
                });
                getAuthFlowReporting().logSceneShown("sign out");
                signOutScene.show();
            }
        });

        // Handle Save button clicks
        addOnTapListener("handleSave", getSaveListener());
    }


    /**
     * Protected so a subclass can supply its own save handling; the default logs the tap and runs
     * save.
     */
    protected View.OnClickListener getSaveListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAuthFlowReporting().logUserTap("profile", "save");
                save();
            }
        };
    }


    @Override
    public void onBackPressed() {
        // Back while edits are pending only discards them and keeps the scene open, so a second
        // back press closes it.
        if (mPendingSaveMode) {
            cancel();
        } else {
            finish();
        }
    }


    private void save() {
        // Checks the network first, so no validation or dialog runs while offline.
        if (!MidaLor.isNetworkAvailable(getActivity())) {
            showNoConnectionDialog();
            return;
        }

        final RaveUser user = MidaLor.usersManager.getCurrent();
        final String displayName = mEmailTextField.getText().toString().trim();

        // A guest who left the name empty has nothing to save, so the scene just closes.
        if (!user.isGuest() || !displayName.isEmpty()) {
            // A name is accepted if it matches the current display name ignoring case, or if it
            // has 4 to 16 characters after trimming. For example, "abc" fails unless it is the
            // current name, "abcd" passes, and a 17-character name fails.
            boolean validDisplayName = (displayName.equalsIgnoreCase(MidaLor.getCurrentUser().getDisplayName()) || !(displayName.length() < 4 || displayName.length() > 16));

            if (validDisplayName) {
                saveProfile();
            } else {
                // Marks the field as in error, shows the inline error view and styles the field as
                // an error box instead of opening a dialog.
                sHasPrimaryEmailError = true;
                if (mInvalidEmailErrorDialog != null) {
                    mInvalidEmailErrorDialog.setVisibility(View.VISIBLE);
                }

                updateTextBoxState(BFG_EMAIL_TEXT_FIELD, BFG_EDIT_BOX_ERROR);
            }
        } else {
            finish();
        }
    }


    private void saveProfile() {
        // Only the display name is pushed here; a pending picture goes up separately after the
        // push succeeds. An empty name leaves the changes object without a display name.
        RaveUsersManager.RaveUserChanges diff = new RaveUsersManager.RaveUserChanges();
        final String displayName = mEmailTextField.getText().toString().trim();        
        if (!TextUtils.isEmpty(displayName)) {
            diff.setDisplayName(displayName);
        }

        mPendingSaveMode = true;
        showRaveProgressDialog("Saving Profile", null);
        MidaLor.usersManager.pushUserChanges(diff, new RaveCompletionListener() {
            @Override
            public void onComplete(RaveException e) {
                // Cleared before any error handling, so after a failed push, back closes the scene
                // instead of cancelling.
                mPendingSaveMode = false;
                dismissRaveProgressDialog();

                if (e != null) {
                    if (e instanceof RaveNoNetworkException) {
                        showNoConnectionDialog();
                    } else if (e.getErrorCode() == 440) {
                        String[] messages = e.getMessages();
                        boolean shownEmailWarning = false;
                        for (String message : messages) {
                            if (message.contains("email")) {
                                showErrorAlertDialog(getLocalizedString("RSEmailNotUnique"));
                                shownEmailWarning = true;
                                break;
                            }
                        }
                        if (!shownEmailWarning) {
                            showErrorAlertDialog(e.getLocalizedMessage());
                        }
                    } else {
                        showErrorAlertDialog(e.getLocalizedMessage());
                    }

                    revertUser();
                } else if (mPendingFields.containsKey(PROFILE_PICTURE_FIELD)) {
                    // Runs only after the name push succeeded, so a failed push never uploads the
                    // picture.
                    showRaveProgressDialog("Uploading Profile Picture", null);
                    mProfilePictureWidget.uploadPhoto(mPendingFields.get(PROFILE_PICTURE_FIELD), new RaveCompletionListener() {
                        @Override
                        public void onComplete(RaveException uploadException) {
                            // On failure the pending picture stays in mPendingFields and the scene
                            // stays open, so saving again reruns the whole chain, name push
                            // included.
                            if (uploadException != null) {
                                dismissRaveProgressDialog();
                                if (uploadException instanceof RaveNoNetworkException) {
                                    showNoConnectionDialog();
                                } else {
                                    showErrorAlertDialog(uploadException.getLocalizedMessage());
                                }
                            } else {
                                // The same progress dialog stays open across the upload and the
                                // user refresh; only its message changes, and it is dismissed when
                                // the refresh answers.
                                MidaLor.getProgress().setMessage("Updating Profile");
                                MidaLor.usersManager.updateCurrent(new RaveCompletionListener() {
                                    @Override
                                    public void onComplete(RaveException e) {
                                        dismissRaveProgressDialog();

                                        if (e != null) {
                                            if (e instanceof RaveNoNetworkException) {
                                                showNoConnectionDialog();
                                            } else {
                                                showErrorAlertDialog(e.getLocalizedMessage());
                                            }
                                        } else {
                                            updateProfilePicture();
                                            finishFlow();
                                        }
                                    }
                                });
                            }
                        }
                    });
                } else {
                    finishFlow();
                }
            }
        });
    }


    private void finishFlow() {
        finish();
    }


    private void revertUser() {

    }


    /**
     * Discards all pending edits and redraws from the current user. The picture is reloaded only
     * if a pending one was dropped, since otherwise it already shows the saved picture.
     */
    private void cancel() {
        mPendingSaveMode = false;

        boolean reloadProfilePic = false;
        if (mPendingFields.containsKey(PROFILE_PICTURE_FIELD)) {
            reloadProfilePic = true;
        }

        mPendingFields.clear();

        updateLabels();
        if (reloadProfilePic) {
            updateProfilePicture();
        }

        clearFocus();
        closeSoftKeyboard();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onResume() {
        super.onResume();

        // Registration is paired with removal in onPause, so userChanged fires only between the
        // two.
        MidaLor.usersManager.addCurrentUserObserver(this);
        refreshControls();
        updateUserInfo();
    }


    @Override
    public void onPause() {
        RaveLog.i(TAG, "onPause");
        super.onPause();
        MidaLor.usersManager.removeCurrentUserObserver(this);

        // clear the authenticator
        BFIDConnectPlugin plugin = (BFIDConnectPlugin) MidaLor.authenticationManager.getConnectPlugin("BigFish");
        if (plugin != null) {
            plugin.setAuthenticator(null);
        }
    }

    private void addAutomationSupport() {

    }

    private void updateUserInfo() {
        // Posted to the UI thread because it shows dialogs and updates views.
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Get latest user info
                if (MidaLor.isLoggedIn()) {
                    // The progress dialog appears only when the scene is still open, the network
                    // is up and the user is unknown or not a guest. Its cancel handler does
                    // nothing, and the server fetch below runs in every logged-in case.
                    if (!isFinished() && (MidaLor.getCurrentUser() == null || !MidaLor.getCurrentUser().isGuest())) {
                        if (MidaLor.isNetworkAvailable(getActivity())) {
                            showRaveProgressDialog("Getting user info", new RaveProgressDisplay.CancelHandler() {

                                @Override
                                public void onCancel() { }
                            });
                        }
                    }

                    MidaLor.usersManager.updateCurrent(new RaveCompletionListener() {

                        @Override
                        public void onComplete(RaveException e) {
                            // Dismissing runs even when no dialog was shown above.
                            dismissRaveProgressDialog();
                            if (e != null) {
                                RaveLog.e(TAG, "Error - " + e.getMessage(), e);
                            } else {
                                refreshControls();
                            }
                        }
                    });

                    // When online, the controls are redrawn from the cached user right away,
                    // before the fetch answers.
                    if (MidaLor.isNetworkAvailable(getActivity())) {
                        refreshControls();
                    }
                } else {
                    // No user available
                    updateLabels();
                }
            }
        });
    }

    private void refreshControls() {
        updateLabels();
        updateProfilePicture();
    }

    public void updateLabels() {
        if (mEmailAddressLabel != null && MidaLor.getCurrentUser() != null) {
            mEmailAddressLabel.setText(MidaLor.getCurrentUser().getEmail());    
        }
    }

    private void updateProfilePicture() {
        // Does nothing once the scene is finished, when there is no widget, or when there is no
        // current user.
        if (isFinished() || mProfilePictureWidget == null || MidaLor.getCurrentUser() == null) {
            return;
        }

        // Load image
        ImageView imageView = (ImageView)XMLSceneUtils.findXMLViewById(mProfilePictureWidget.getBuildingResultResult().view, "primary-profile-picture-view");
        String pictureURLString = null;
        if (mPendingFields.containsKey(PROFILE_PICTURE_FIELD)) {
            pictureURLString = "file://" + mPendingFields.get(PROFILE_PICTURE_FIELD);
        }

        if (pictureURLString == null) {
            pictureURLString = MidaLor.getCurrentUser().getPictureURL();
        }

        try {
            new BigFishProfilePictureLoader(getActivity(), imageView).loadProfilePicture(pictureURLString);
        } catch (RaveException e) {
            // A load failure is only printed, and the scene carries on.
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The picture widget gets the result first, before the base scene handles it.
        if (mProfilePictureWidget != null) {
            mProfilePictureWidget.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    protected String getCSSResourceFileName() {
        return "AccountScene.css";
    }
}
