/*
 * Abstract base for modal scenes that builds a shared window frame around subclass content,
 * manages optional email and password fields, shows alert dialogs and drives a progress overlay.
 * createDefaultRootView loads the frame's XML and CSS, then onSetupContentView loads the
 * subclass's own files, initializeViews binds the common fields, and onSceneViewCreated lets the
 * subclass finish. Field error flags, the cached password, the progress dialog, the busy flag and
 * the flow reporter are static, so every instance reads and writes the same values. Text and focus
 * listeners are attached in onResume and removed in onPause. Completion results flow through
 * raiseSceneCompleteEvent to a parent listener, and the scene is then finished.
 */
package co.midalor.bigfishscenepack.ui.scene;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import co.midalor.bigfishscenepack.BigFishSceneCompleteListener;
import co.midalor.bigfishscenepack.BigFishScenePack;
import co.midalor.bigfishscenepack.BigFishSignUpData;
import co.midalor.bigfishscenepack.ui.scene.impl.RaveForgotPasswordScene;
import co.midalor.bigfishscenepack.ui.scene.impl.dialog.BigFishProgressDialog;
import co.midalor.sdk.RaveAlreadyAuthenticatedException;
import co.midalor.sdk.RaveCallbackResult;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveSceneContext;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.ui.RaveProgressDisplay;
import co.midalor.sdk.ui.RaveSceneListener;
import co.midalor.sdk.ui.SceneContextView;
import co.midalor.util.logger.RaveLog;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.impl.AbsPWidgetBuilder;

import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgreporting.bfgAuthFlowReporting;
import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.bfglib.bfgutils.HtmlTextView;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the base scene for all modal windows (scenes that sit a modal screen over top of the 
 * current scene). This scene contains logic for displaying the progress dialog, basic handling
 * for text boxes, and any other common elements that many modal windows need. Most of the
 * subclass scenes just add and handle their elements specific to that window.
 */
public abstract class ModalWindowScene extends RaveSceneContext {

    /**
     * Field selectors for updateTextBoxState; they pick which three stacked background images
     * (inactive, focused, error) get toggled.
     */
    protected static final int BFG_EMAIL_TEXT_FIELD = 0;
    protected static final int BFG_PASSWORD_TEXT_FIELD = 1;

    /**
     * Visual states for updateTextBoxState; any value other than ACTIVE or ERROR falls through the
     * default branch and shows the inactive image.
     */
    protected static final int BFG_EDIT_BOX_INACTIVE = 0;
    protected static final int BFG_EDIT_BOX_ACTIVE = 1;
    protected static final int BFG_EDIT_BOX_ERROR = 2;

    /**
     * Tap action names registered in addOnClickListeners; the same strings are the keys the
     * clear-text listeners are bound under.
     */
    private static final String ACTION_CLEAR_EMAIL_TEXT = "clearEmailText";
    private static final String ACTION_CLEAR_PASSWORD_TEXT = "clearPasswordText";

    protected static final String BFG_GENERIC_AUTH_EXCEPTION_MESSAGE = "An Unexpected error occurred while authenticating user";

    private static final String TAG = ModalWindowScene.class.getSimpleName();

    /**
     * Evaluated once when the class is initialized, so a later change to the setting is not
     * reflected in this constant.
     */
    protected final static boolean HAS_ENABLED_GOOGLE_LOGIN = bfgRave.sharedInstance().getGoogleLoginEnabled();
    /* ******************************************************************** */
    /*                            MEMBER VARIABLES                          */
    /* ******************************************************************** */

    protected EditText mEmailTextField;
    protected EditText mPasswordTextField;

    /**
     * Each clear button is shown only while its field holds text; onResume and
     * updateViewOnTextChanged keep this in sync.
     */
    protected Button mClearEmailEntry;
    protected Button mClearPasswordEntry;

    /**
     * Bound in initializeViews from the shared XML ids; any of them can be null when the content
     * lacks that id, so most uses check before touching it.
     */
    protected View mInvalidEmailErrorDialog;
    protected View mAccountValidityErrorDialog;
    protected View mInvalidPasswordErrorDialog;

    /**
     * Static, so the error state is shared by all modal scenes; initializeViews reads these to
     * restore the error display when a new scene is built, and resetErrorFlags clears all three
     * together.
     */
    protected static boolean sHasPrimaryEmailError;
    protected static boolean sHasSecondaryEmailError;
    protected static boolean sHasPrimaryPasswordError;

    /**
     * Static, so it is shared across scenes; clearPassword resets it to an empty string when a
     * scene completes.
     */
    protected static String sCachedPassword;

    /**
     * Set in show(): true when no non-dialog scene view was on top at the moment this scene was
     * shown.
     */
    private boolean mIsRootScene;
    
    /**
     * The single progress dialog shared by every scene; it is created, reused and cleared on the
     * UI thread inside runnables posted under _mutex.
     */
    private static BigFishProgressDialog sDialog;

    /**
     * Static despite the m prefix, so one reporter serves all scenes; getAuthFlowReporting creates
     * one lazily if none was set.
     */
    private static bfgAuthFlowReporting mAuthFlowReporting;
    
    /**
     * Parent listener; cleared after the first successful notification so the parent hears about
     * completion only once.
     */
    private BigFishSceneCompleteListener mCompletionListener;
    
    /**
     * Static busy flag: true between showRaveProgressDialog and the progress dialog's completion,
     * a dismissRaveProgressDialog call or an alert dialog closing; while true, the progress
     * display's dismiss() does nothing.
     */
    private static boolean sSceneIsBusy = false;

    /**
     * Stored together with the plugin key by saveRaveInstanceState and read back through the
     * public getters.
     */
    private RaveException mExceptionSavedInstance;

    private String mPluginKeyNameSavedInstance;

    /**
     * Replaced in setContext whenever the new context is an Activity; used to post work to the UI
     * thread and to read screen density.
     */
    private Activity mActivity;

    /* ******************************************************************** */
    /*                               Utils                                  */
    /* ******************************************************************** */

    public static class DismissHandlerWrapper implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener
    {
        /**
         * Turns an alert dialog's button clicks and cancel into one dismiss-handler call followed
         * by the removal runnable; either one may be null and is then skipped.
         */
        private final BigFishDialogScene.DismissHandler mDismissHandler;
        private Runnable mRemoval;
        public DismissHandlerWrapper(BigFishDialogScene.DismissHandler handler, Runnable removal)
        {
            mDismissHandler = handler;
            mRemoval = removal;
        }

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            if (mDismissHandler != null)
            {
                // Only the negative button counts as a cancel; the positive "Ok" button arrives as
                // BUTTON_POSITIVE and reports onDismiss(false).
                mDismissHandler.onDismiss(which == DialogInterface.BUTTON_NEGATIVE);
            }
            if (mRemoval  != null)
            {
                mRemoval.run();
            }
        }

        @Override
        public void onCancel(DialogInterface dialog)
        {
            if (mDismissHandler != null)
            {
                // A cancel, such as the back key, always reports cancel = true, whichever buttons
                // the dialog has.
                mDismissHandler.onDismiss(true);
            }
            if (mRemoval  != null)
            {
                mRemoval.run();
            }
        }
    }

    /**
     * Keeps the arguments of a shown alert dialog so onViewAdded can rebuild it with the same
     * handler, button texts and messages.
     */
    private static class DialogMeta
    {
        private BigFishDialogScene.DismissHandler mDismissHandler;
        private CharSequence mOkText;
        private CharSequence mCancelText;
        private CharSequence[] mMsg;
        private AlertDialog mAlertDialog;
        private DialogMeta(BigFishDialogScene.DismissHandler dismissHandler, CharSequence okText, CharSequence cancelText, CharSequence... msg)
        {
            mDismissHandler = dismissHandler;
            mOkText = okText;
            mCancelText = cancelText;
            // The message array is stored as it was passed; the null or empty replacement in
            // showOkCancelDialog happens after this, so a rebuilt dialog applies it again.
            mMsg = msg;
        }


        public AlertDialog getAlertDialog()
        {
            return  mAlertDialog;
        }

        public void setAlertDialog(AlertDialog alertDialog)
        {
            mAlertDialog = alertDialog;
        }
    }

    /**
     * Alert dialogs currently shown by this scene, in show order; an entry is removed by the
     * wrapper's removal runnable when its dialog is closed through a button or cancel.
     */
    private ArrayList<DialogMeta> mDialogMetas;


    /**
     * A new listener on each call; it clears the static error flags before going back, so a scene
     * that later runs initializeViews does not restore these errors.
     */
    protected View.OnClickListener getBackButtonListener()
    {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetErrorFlags();
                onBackPressed();
            }
        };
    }

    /* ******************************************************************** */
    /*                               Constants                              */
    /* ******************************************************************** */

    protected static final long BFG_DELAYED_APP_FOREGROUND_OFFSET = 1 * 1000;
    /**
     * 4 × 1000 ms, i.e. a 4000 ms timeout built from the 1000 ms foreground offset.
     */
    protected static final long BFG_PROGRESS_DIALOG_LOCK_TIMEOUT = BFG_DELAYED_APP_FOREGROUND_OFFSET * 4;

    /* ******************************************************************** */
    /*                               Methods                                */
    /* ******************************************************************** */

    public boolean isRootScene() {
        return mIsRootScene;
    }

    /**
     * Creates the scene, installs the custom progress display and registers the common
     * tap listeners.
     */
    public ModalWindowScene(Activity activity) {
        super(activity);
        mActivity = activity;
        // The progress display is installed before the dismiss below, so that dismiss goes through
        // this scene's implementation; dismissRaveProgressDialog clears the busy flag first, so
        // the dismiss is not skipped.
        setupCustomProgressDisplay();
        dismissRaveProgressDialog();
        addOnClickListeners();
        // The failed check is only logged; construction continues either way.
        if (!BigFishScenePack.isScenePackInitialized()){
            RaveLog.e("Rave", "Unable to show scene.  Make sure the scene pack is initialized using an initialize method in BigFishScenePack instead of calling an initialize method in MidaLor directly." );
        }
        bfgRave.finalizeGoogleLoginStatus();
    }

    /**
     * Wrap-content size with centered gravity, so a dialog scene view is sized to its content and
     * placed in the middle of its parent.
     */
    private static FrameLayout.LayoutParams createWindowManagerLayoutParams(Context context) {

        int width = FrameLayout.LayoutParams.WRAP_CONTENT;
        int height = FrameLayout.LayoutParams.WRAP_CONTENT;

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.gravity = Gravity.CENTER;

        return params;
    }
   

    /**
     * Finds a widget of a sub-class.
     * 
     * @param id the ID of the widget.
     * @param clazz the class of the widget.
     * @return the widget or null if not found.
     */
    public AbsPWidgetBuilder findWidgetById(String id, Class clazz) {

        // A single id can map to several builders; the first one whose runtime class equals clazz
        // exactly is returned, so a subclass of clazz does not match because equals is used rather
        // than isAssignableFrom.
        for (IXMLSceneConcreteViewBuilder builder : (List<IXMLSceneConcreteViewBuilder>) (List) findBuildersById(id)) {
            if (builder.getClass().equals(clazz)) {
                return (AbsPWidgetBuilder) builder;
            }
        }
        return null;
    }


    /**
     * <p><b>Affected By:</b>None<p>
     * <p><b>Called During:</b>show<p>
     * <p><b>Subclass Override:</b>Not suggested<p>
     * <p> <b>Returns: </b> the root view for the scene
     * 
     * <p>
     * <p>Creates the root view for use with the scene.
     * <p>
     * <p>This method inflates the root view widget XML layout file and locates the content view
     * container inside it, which is then set up with the scene's own content.
     * <p>
     */
    @Override
    public ViewGroup createDefaultRootView() {

        // The shared frame's XML and CSS are applied to the root first; only if "content-view" is
        // found and is a ViewGroup are the subclass content and onSceneViewCreated set up,
        // otherwise the frame is returned empty.
        ViewGroup rootView = super.createDefaultRootView();
        loadSceneXML("ModalWindowWidget.xml", rootView);

        applyCSS("ModalWindowWidget.css", rootView);
        View contentView = findViewByXMLId("content-view");
        if (contentView instanceof ViewGroup) {
            ViewGroup contentGroup = (ViewGroup) contentView;
            onSetupContentView(contentGroup);
            onSceneViewCreated(contentGroup);
        }

        return rootView;
    }

    @Override
    public void onViewAdded() {
        super.onViewAdded();
        // Each tracked alert dialog is closed and shown again. The list is detached first so
        // showOkCancelDialog starts a new one; otherwise the loop would iterate the same list that
        // showOkCancelDialog appends to.
        if (null != mDialogMetas && mDialogMetas.size() > 0)
        {
            ArrayList<DialogMeta> metas = mDialogMetas;
            mDialogMetas = null;
            for (DialogMeta meta : metas)
            {
                if (meta.getAlertDialog().isShowing())
                {
                    meta.getAlertDialog().dismiss();
                }
                showOkCancelDialog(meta.mDismissHandler, meta.mOkText, meta.mCancelText, meta.mMsg);
            }
        }
    }

    /**
     * <p><b>Affected By:</b>None<p>
     * <p><b>Called During:</b>onCreateDefaultView<p>
     * <p><b>Subclass Override:</b>Optional<p>
     * <p><b>contentGroup</b> the content view container<p>
     * 
     * <p>
     * <p>Prepares the content view for rendering.
     * <p>
     * <p> First the XML resource for the content view is load. The XML is the reference for
     * what views are in the content view and is used for locating and storing references to
     * the views. Next, the resource CSS is loaded and applied to the views in the content view.
     * Finally, all defined content views are configured.
     * <p>
     */
    protected void onSetupContentView(ViewGroup contentGroup) {
        // The subclass content is loaded into the container and styled before initializeViews
        // looks up the shared field ids inside it; onSceneViewCreated then runs after this
        // returns.
        loadSceneXML(this.getXmlResourceFileName(), contentGroup);
        applyCSS(this.getCSSResourceFileName(), contentGroup);
        initializeViews();
    }

    /**
     * <p> <b>Returns: </b> the name of the XML resource file.
     * <p> <b>Subclass Override:</b>Required<p>
     * 
     * <p>
     * <p>Returns the XML resource name to be loaded for the content view.
     * <p>
     */
    protected abstract String getXmlResourceFileName();

    /**
     * <p> <b>Returns: </b> the name of the CSS resource file to be loaded for the content view.
     * <p> <b>Subclass Override:</b>Required<p>
     * 
     * <p>
     * <p>Returns the CSS resource name to be loaded for the content view.
     * <p>
     */
    protected abstract String getCSSResourceFileName();

    /**
     * <p> <b>Subclass Override:</b>Required<p>
     * 
     * <p>
     * <p>Configure all of a scenes views.
     * <p>
     * <p> This is called after the XML for the scene's content view is load into the content view
     * container. For each defined view in the content view, any necessary setup as required. Views
     * being configured can be found using the "findViewByXMLId(String id)" method.
     */
    public abstract void onSceneViewCreated(ViewGroup contentGroup);

	/**
	 * Base method for overriding the onStart() life-cycle event of the scene.
	 */
    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Base method for overriding the onResume() life-cycle event of the scene.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Listeners are added here and removed in onPause, so each field holds one watcher only
        // while the scene is resumed. Clear-button visibility is synced to the current text, since
        // the text may have changed while no watcher was attached.
        if (null != mEmailTextField) {
            mEmailTextField.addTextChangedListener(mEmailTextWatcher);
            mEmailTextField.setOnFocusChangeListener(mEmailFocusChangeListener);
            if (null != mClearEmailEntry) {
                mClearEmailEntry.setVisibility(TextUtils.isEmpty(mEmailTextField.getText().toString()) ? View.GONE : View.VISIBLE);
            }
        }
        if (null != mPasswordTextField) {
            mPasswordTextField.addTextChangedListener(mPasswordTextWatcher);
            mPasswordTextField.setOnFocusChangeListener(mPasswordFocusChangeListener);
            if (null != mClearPasswordEntry) {
                mClearPasswordEntry.setVisibility(TextUtils.isEmpty(mPasswordTextField.getText().toString()) ? View.GONE : View.VISIBLE);
            }
        }
    }

    protected void showNoConnectionDialog(){

        // The string is a key; showOkCancelDialog passes it through getLocalizedString before
        // display.
        String message = "RSNoInternetConnectionErrorStr";

        showErrorAlertDialog(message);
    }

    protected void showServerUnavailableDialog(){

        String message = "BFServerUnavailableStr";

        showErrorAlertDialog(message);
    }

	/**
	 * Base method for overriding the onPause() life-cycle event of the scene.
	 */
    @Override
    public void onPause() {
        super.onPause();

        // Removes the watchers and focus listeners added in onResume, so a paused scene does not
        // react to text or focus changes.
        if (null != mEmailTextField) {
            mEmailTextField.removeTextChangedListener(mEmailTextWatcher);
            mEmailTextField.setOnFocusChangeListener(null);
        }
        if (null != mPasswordTextField) {
            mPasswordTextField.removeTextChangedListener(mPasswordTextWatcher);
            mPasswordTextField.setOnFocusChangeListener(null);
        }
    }

    /**
     * Shows the scene. This causes the scene to be added to the view hierarchy.
     */
    @Override
    public void show() {
    	// Read before this scene's own view is shown, so it reflects only the scenes already on
    	// screen.
    	mIsRootScene = MidaLor.getManager().getSceneViewManager().getTopNonDialogView() == null;
        SceneContextView sceneView = new SceneContextView(getActivity());
        sceneView.setSceneContext(this);
        setSceneContextView(sceneView);
        sceneView.show();
    }


    private void initializeViews() {
        // Missing ids yield null, and each later use of these fields checks for null before use.
        mEmailTextField = (EditText) findViewByXMLId("login-email-field");
        mPasswordTextField = (EditText) findViewByXMLId("login-password-field");

        mInvalidEmailErrorDialog = findViewByXMLId("primary-email-error");
        mAccountValidityErrorDialog = findViewByXMLId("secondary-email-error");
        mInvalidPasswordErrorDialog = findViewByXMLId("primary-password-error");

        mClearEmailEntry = (Button) findViewByXMLId("clear-email-button");
        mClearPasswordEntry = (Button) findViewByXMLId("clear-password-button");
        
        
        if (null != mEmailTextField) {
            // No fullscreen extract editor in landscape, and the keyboard's action key shows Done.
            mEmailTextField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
            // The field starts inactive, and the error flags or focus below may override that.
            updateTextBoxState(BFG_EMAIL_TEXT_FIELD, BFG_EDIT_BOX_INACTIVE);

            // The two email error views are hidden only when both exist.
            if (null != mInvalidEmailErrorDialog && null != mAccountValidityErrorDialog) {
                mInvalidEmailErrorDialog.setVisibility(View.GONE);
                mAccountValidityErrorDialog.setVisibility(View.GONE);
            }
            // The primary error wins: with both email flags true, only the invalid-email view is
            // shown and the account-validity view stays hidden.
            if (sHasPrimaryEmailError && null != mInvalidEmailErrorDialog) {
                updateTextBoxState(BFG_EMAIL_TEXT_FIELD, BFG_EDIT_BOX_ERROR);
                mInvalidEmailErrorDialog.setVisibility(View.VISIBLE);
            } else if (sHasSecondaryEmailError && null != mAccountValidityErrorDialog) {
                updateTextBoxState(BFG_EMAIL_TEXT_FIELD, BFG_EDIT_BOX_ERROR);
                mAccountValidityErrorDialog.setVisibility(View.VISIBLE);
            } else
            {
                // Configure fields on load - if email is selected (i.e. field is active), update the UI
                if (mEmailTextField.hasFocus()) {
                    updateTextBoxState(BFG_EMAIL_TEXT_FIELD, BFG_EDIT_BOX_ACTIVE);
                    // An active email field implies the password field is drawn inactive.
                    updateTextBoxState(BFG_PASSWORD_TEXT_FIELD, BFG_EDIT_BOX_INACTIVE);
                } else {
                    updateTextBoxState(BFG_EMAIL_TEXT_FIELD, BFG_EDIT_BOX_INACTIVE);
                }
            }
        }

        if(mPasswordTextField != null) {
            mPasswordTextField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
            updateTextBoxState(BFG_PASSWORD_TEXT_FIELD, BFG_EDIT_BOX_INACTIVE);

            if (null != mInvalidPasswordErrorDialog) {
                mInvalidPasswordErrorDialog.setVisibility(View.GONE);
            }
            // Restores the invalid-password message from the shared flag set by an earlier scene
            // or attempt.
            if (sHasPrimaryPasswordError) {
                updateTextBoxState(BFG_PASSWORD_TEXT_FIELD, BFG_EDIT_BOX_ERROR);
                mInvalidPasswordErrorDialog.setVisibility(View.VISIBLE);
            } else
            {
                // With no password error, the field's image follows its current focus.
                if (mPasswordTextField.hasFocus()) {
                    updateTextBoxState(BFG_PASSWORD_TEXT_FIELD, BFG_EDIT_BOX_ACTIVE);
                    updateTextBoxState(BFG_EMAIL_TEXT_FIELD, BFG_EDIT_BOX_INACTIVE);
                } else {
                    updateTextBoxState(BFG_PASSWORD_TEXT_FIELD, BFG_EDIT_BOX_INACTIVE);
                }
            }
        }


    }
    
    private void addOnClickListeners() {

        addOnTapListener("handleBack", getBackButtonListener());

        addOnTapListener("dismiss", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getCurrentSceneName refines the reporter's scene name according to which error
                // view is visible, so the tap is logged under the name of the screen as it
                // appears.
                String activeScene = getCurrentSceneName();
                if (!TextUtils.isEmpty(activeScene)) {
                    if (null != mAuthFlowReporting) {
                        mAuthFlowReporting.logUserTap(activeScene, "X close");
                    }
                    // Compared without regard to case; only this screen resets the sent-email flag
                    // when closed.
                    if (activeScene.equalsIgnoreCase("signInBFG forgot password email sent")) {
                        // Leaving the forgot password email sent screen clears the static flag
                        RaveForgotPasswordScene.setHasSentEmail(false);
                    }
                }
                // The error flags are cleared before dismissAll, so no later scene restores errors
                // from this one.
                resetErrorFlags();
                dismissAll();
            }
        });

        addOnTapListener(ACTION_CLEAR_EMAIL_TEXT, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mEmailTextField != null) {
                    // setText fires the email watcher while it is attached, which hides error
                    // views and hides the clear button, since the text is now empty.
                    mEmailTextField.setText("");
                    // Focusing the field fires the focus listener, which toggles the soft keyboard
                    // and sets the field's image.
                    mEmailTextField.requestFocus();
                }
            }
        });

        addOnTapListener(ACTION_CLEAR_PASSWORD_TEXT, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mPasswordTextField != null) {
                    mPasswordTextField.setText("");
                    mPasswordTextField.requestFocus();
                }
            }
        });

        addOnTapListener("requestEmailEntryFocus", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The focus request triggers mEmailFocusChangeListener in the same way as a direct
                // tap on the field.
                mEmailTextField.requestFocus();
            }
        });

        addOnTapListener("requestPasswordEntryFocus", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPasswordTextField.requestFocus();
            }
        });
    }
  
    public Activity getActivity() {
        return mActivity;
    }

    @Override
    public void setContext(Context context) {
        super.setContext(context);
        // A non-Activity context leaves mActivity unchanged.
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    @Override
    public void onBackPressed() {
        // The scene name is read and logged before selectPriorScene moves the reporter back, so
        // the back tap is recorded against the screen being left.
        if (mAuthFlowReporting != null) {
            String currentScene = getCurrentSceneName();
            mAuthFlowReporting.logUserTap(currentScene, "back");
            mAuthFlowReporting.selectPriorScene();
        }
        super.onBackPressed();
    }

    public void finishScene(boolean isCancel) {
        finish(isCancel);
    }

    /**
     * Each field has three stacked images; all three are hidden, then only the one for the state
     * is shown. Example: (BFG_PASSWORD_TEXT_FIELD, BFG_EDIT_BOX_ERROR) hides
     * password-input-inactive and password-input-focused and shows password-input-error. An
     * unknown field type leaves all three null, so nothing changes.
     */
    public void updateTextBoxState(int textFieldType, int state) {

        ImageView inactiveView = null, focusedView = null, errorView = null;

        switch (textFieldType) {
            case BFG_EMAIL_TEXT_FIELD:
                inactiveView = (ImageView) findViewByXMLId("email-input-inactive");
                focusedView = (ImageView) findViewByXMLId("email-input-focused");
                errorView = (ImageView) findViewByXMLId("email-input-error");
                break;
            case BFG_PASSWORD_TEXT_FIELD:
                inactiveView = (ImageView) findViewByXMLId("password-input-inactive");
                focusedView = (ImageView) findViewByXMLId("password-input-focused");
                errorView = (ImageView) findViewByXMLId("password-input-error");
                break;
        }
        
        // Hide all image views
        if (null != focusedView)
            focusedView.setVisibility(View.GONE);
        if (null != inactiveView)
            inactiveView.setVisibility(View.GONE);
        if (null != errorView)
            errorView.setVisibility(View.GONE);

        // Show the correct image view for the given state
        switch (state) {
            case BFG_EDIT_BOX_ACTIVE:
                if (null != focusedView)
                    focusedView.setVisibility(View.VISIBLE);
                break;
            case BFG_EDIT_BOX_ERROR:
                if (null != errorView)
                    errorView.setVisibility(View.VISIBLE);
                break;
            // Unknown state values fall through to the inactive image.
            case BFG_EDIT_BOX_INACTIVE:
            default:
                if (null != inactiveView)
                    inactiveView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * onTextChanged fires for every edit, including programmatic setText calls such as the clear
     * buttons.
     */
    private TextWatcher mEmailTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateViewOnTextChanged(true);
        }
        @Override
        public void afterTextChanged(Editable s) {}
    };

    private TextWatcher mPasswordTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateViewOnTextChanged(false);
        }
        @Override
        public void afterTextChanged(Editable s) {}
    };

    private View.OnFocusChangeListener mEmailFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            // getSystemService can return null, so every keyboard call below is guarded.
            InputMethodManager inputManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (!hasFocus) {
                if (inputManager != null) {
                    inputManager.hideSoftInputFromWindow(mEmailTextField.getWindowToken(), 0);
                }
                // On losing focus, the error image stays if either email flag is set; otherwise
                // the field goes inactive.
                if (!sHasPrimaryEmailError && !sHasSecondaryEmailError) {
                    updateTextBoxState(BFG_EMAIL_TEXT_FIELD, BFG_EDIT_BOX_INACTIVE);
                } else {
                    updateTextBoxState(BFG_EMAIL_TEXT_FIELD, BFG_EDIT_BOX_ERROR);
                }
            } else {
                if (inputManager != null) {
                    // The call toggles the soft keyboard using the SHOW_IMPLICIT flag when the
                    // field gains focus.
                    inputManager.toggleSoftInputFromWindow(mEmailTextField.getWindowToken(), InputMethodManager.SHOW_IMPLICIT, 0);
                }
                if (!sHasPrimaryEmailError && !sHasSecondaryEmailError) {
                    updateTextBoxState(BFG_EMAIL_TEXT_FIELD, BFG_EDIT_BOX_ACTIVE);
                    // Focusing a clean email field clears the password error flag; the password
                    // error view itself is not hidden here.
                    sHasPrimaryPasswordError = false;
                } else {
                    updateTextBoxState(BFG_EMAIL_TEXT_FIELD, BFG_EDIT_BOX_ERROR);
                }
            }
        }
    };

    private View.OnFocusChangeListener mPasswordFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            InputMethodManager inputManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (!hasFocus) {
                if (inputManager != null) {
                    inputManager.hideSoftInputFromWindow(mPasswordTextField.getWindowToken(), 0);
                }
                if (sHasPrimaryPasswordError) {
                    updateTextBoxState(BFG_PASSWORD_TEXT_FIELD, BFG_EDIT_BOX_ERROR);
                } else {
                    updateTextBoxState(BFG_PASSWORD_TEXT_FIELD, BFG_EDIT_BOX_INACTIVE);
                }
            } else {
                if (inputManager != null) {
                    inputManager.toggleSoftInputFromWindow(mPasswordTextField.getWindowToken(), InputMethodManager.SHOW_IMPLICIT, 0);
                }
                if (sHasPrimaryPasswordError) {
                    updateTextBoxState(BFG_PASSWORD_TEXT_FIELD, BFG_EDIT_BOX_ERROR);
                } else {
                    updateTextBoxState(BFG_PASSWORD_TEXT_FIELD, BFG_EDIT_BOX_ACTIVE);
                    // Focusing a clean password field clears the primary email error flag,
                    // mirroring the email listener.
                    sHasPrimaryEmailError = false;
                }
            }
        }
    };

    /**
     * Lazily creates a reporter with a warning; because the field is static, the created reporter
     * is then shared by every scene.
     */
    public bfgAuthFlowReporting getAuthFlowReporting() {
        if (mAuthFlowReporting == null) {
            bfgLog.w(TAG, "Attempt to get AuthFlowReporting before it has been initialized");
            mAuthFlowReporting = new bfgAuthFlowReporting();
        }
        return mAuthFlowReporting;
    }

    public void setAuthFlowReporting(bfgAuthFlowReporting reporter) {
        mAuthFlowReporting = reporter;
    }

    /**
     * Hides whichever error views exist and then clears all three static flags, keeping the views
     * and flags consistent.
     */
    public void hideErrorDialogs() {
        if (null != mInvalidEmailErrorDialog) {
            mInvalidEmailErrorDialog.setVisibility(View.GONE);
        }
        if (null != mAccountValidityErrorDialog) {
            mAccountValidityErrorDialog.setVisibility(View.GONE);
        }
        if (null != mInvalidPasswordErrorDialog) {
            mInvalidPasswordErrorDialog.setVisibility(View.GONE);
        }
        resetErrorFlags();
    }

    public void resetErrorFlags() {
        sHasPrimaryEmailError = false;
        sHasSecondaryEmailError = false;
        sHasPrimaryPasswordError = false;
    }

    /**
     * The reporter's name is refined by the visible error view, checked in the order invalid
     * email, then email exists, then invalid password. Example: "signInBFG Main" with only the
     * password error visible becomes "signInBFG Main invalid password". Names not listed are
     * returned unchanged. The reporter's name must be non-null, since a switch on a null String
     * throws NullPointerException.
     */
    public String getCurrentSceneName() {
        String activeScene = getAuthFlowReporting().getCurrentSceneName();

        // Refine the reported scene name according to which error view is currently visible
        String errorString = "invalid email";
        switch (activeScene) {
            case "joinBFG Main":
            case "joinBFG Main email exists":
            case "joinBFG Main invalid email":
            case "joinBFG Main invalid password":
                if (null != mInvalidEmailErrorDialog && mInvalidEmailErrorDialog.getVisibility() == View.VISIBLE) {
                    activeScene = "joinBFG Main" + " " + errorString;
                } else if (null != mAccountValidityErrorDialog && mAccountValidityErrorDialog.getVisibility() == View.VISIBLE) {
                    activeScene = "joinBFG Main" + " email exists";
                } else if (null != mInvalidPasswordErrorDialog && mInvalidPasswordErrorDialog.getVisibility() == View.VISIBLE) {
                    activeScene = "joinBFG Main" + " invalid password";
                } else {
                    activeScene = "joinBFG Main";
                }
                break;
            case "signInBFG Main":
            case "signInBFG Main invalid email":
            case "signInBFG Main invalid password":
                if (null != mInvalidEmailErrorDialog && mInvalidEmailErrorDialog.getVisibility() == View.VISIBLE) {
                    activeScene = "signInBFG Main" + " " + errorString;
                } else if (null != mInvalidPasswordErrorDialog && mInvalidPasswordErrorDialog.getVisibility() == View.VISIBLE) {
                    activeScene = "signInBFG Main" + " invalid password";
                } else {
                    activeScene = "signInBFG Main";
                }
                break;
            case "newsletter signup":
                if (null != mInvalidEmailErrorDialog && mInvalidEmailErrorDialog.getVisibility() == View.VISIBLE) {
                    activeScene = "newsletter signup" + " " + errorString;
                } else {
                    activeScene = "newsletter signup";
                }
                break;
            case "signInBFG forgot password":
            case "signInBFG forgot password invalid email":
                if (null != mInvalidEmailErrorDialog && mInvalidEmailErrorDialog.getVisibility() == View.VISIBLE) {
                    activeScene = "signInBFG forgot password" + " " + errorString;
                } else {
                    activeScene = "signInBFG forgot password";
                }
                break;
        }
        return activeScene;
    }

    /**
     * hideErrorDialogs already clears all three flags, so the early returns below skip only
     * clear-button handling. The edited field is drawn active and the other inactive.
     */
    public void updateViewOnTextChanged(boolean isEmailChange) {
        hideErrorDialogs();
        if (isEmailChange) {
            updateTextBoxState(BFG_EMAIL_TEXT_FIELD, BFG_EDIT_BOX_ACTIVE);
            updateTextBoxState(BFG_PASSWORD_TEXT_FIELD, BFG_EDIT_BOX_INACTIVE);
            if (null == mClearEmailEntry) {
                return;
            }
            if (TextUtils.isEmpty(mEmailTextField.getText().toString())) {
                mClearEmailEntry.setVisibility(View.GONE);
            } else {
                mClearEmailEntry.setVisibility(View.VISIBLE);
            }
            sHasPrimaryEmailError = false;
            sHasSecondaryEmailError = false;
        } else {
            updateTextBoxState(BFG_PASSWORD_TEXT_FIELD, BFG_EDIT_BOX_ACTIVE);
            updateTextBoxState(BFG_EMAIL_TEXT_FIELD, BFG_EDIT_BOX_INACTIVE);
            if (null == mClearPasswordEntry) {
                return;
            }
            if (TextUtils.isEmpty(mPasswordTextField.getText().toString())) {
                mClearPasswordEntry.setVisibility(View.GONE);
                // An empty password field gets the placeholder hint color; a non-empty one gets
                // the regular text color.
                mPasswordTextField.setHintTextColor(ContextCompat.getColor(getContext(), R.color.rave_pw_placeholder_text));
            } else {
                mClearPasswordEntry.setVisibility(View.VISIBLE);
                mPasswordTextField.setTextColor(ContextCompat.getColor(getContext(), R.color.rave_pw_text));
            }
            sHasPrimaryPasswordError = false;
        }
    }

    public BigFishSceneCompleteListener getParentCompletionListener()
    {
    	return mCompletionListener;
    }
    
    /**
	 * Allows scene listeners in the parent scene to listen for completion.
	 *
	 */
	public void setSceneCompleteListener(BigFishSceneCompleteListener listener)
	{
		// The parent listener is stored, and a scene listener is registered to translate the
		// scene's own completion. isCancel gives RESULT_CANCELED; otherwise a non-null reason
		// gives RESULT_ERROR; otherwise RESULT_SUCCESSFUL. Example: isCancel false with an
		// exception gives RESULT_ERROR. The password is cleared in every case.
		mCompletionListener = listener;
		setListener(new RaveSceneListener(){
			@Override
			public void onSceneComplete(boolean isCancel, RaveException reasonForExit)
			{
				if (mCompletionListener != null)
				{
					try
					{
						RaveCallbackResult result = RaveCallbackResult.RESULT_SUCCESSFUL;
						if (isCancel)
						{
							result = RaveCallbackResult.RESULT_CANCELED;
						}
						else if (reasonForExit != null)
						{
							result = RaveCallbackResult.RESULT_ERROR;
						}
						// No sign-up data is available at this point, so null is passed.
						raiseSceneCompleteEvent(result, null,  reasonForExit);
					}
					catch (Throwable e)
					{
						RaveLog.e(TAG, "There was an error in the callback", e);
					}
					
					// Cleared even when the callback threw, unlike raiseSceneCompleteEvent, which
					// clears it only after a successful call.
					mCompletionListener = null;
				}

				clearPassword();		
			}
		});
	}
	
	/**
	 * Intended for child scenes: results are forwarded to this scene's parent listener, but a
	 * child's cancel is dropped, so it does not complete this scene.
	 */
	public BigFishSceneCompleteListener getDefaultSceneCompleteListener()
    {
    	return new BigFishSceneCompleteListener()
    	{
            /**
             * Called when a scene is completed.
             * Cancelled results are not forwarded.
             * @param raveCallbackResult {@link RaveCallbackResult}
             */
            @Override
            public void onSceneComplete(RaveCallbackResult raveCallbackResult, BigFishSignUpData data, RaveException exception) {
                if (raveCallbackResult != RaveCallbackResult.RESULT_CANCELED)
                {
                	raiseSceneCompleteEvent(raveCallbackResult, data, exception);
                }
            }
        };
    }
    
    /**
     * After notifying the parent, the scene is finished; only RESULT_CANCELED is passed on as a
     * cancel, so RESULT_ERROR finishes the scene as not cancelled.
     */
    public void raiseSceneCompleteEvent(RaveCallbackResult result,BigFishSignUpData data, RaveException exception)
    {
    	if (mCompletionListener != null)
        {
        	try
        	{
        		// The listener receives the exception that was passed in.
        		// The listener is cleared only after a successful call, so a listener that throws
        		// stays registered.
        		mCompletionListener.onSceneComplete(result, data, exception);
        		mCompletionListener = null;
        	}
        	catch (Throwable e)
        	{
        		String callbackClassName = mCompletionListener.getClass().getName();
        		RaveLog.e(TAG, "An error occured inside the onSceneComplete() callback of " + callbackClassName + " listening to " + TAG, e);
        	}
        }
    	
    	callbackSceneComplete(result == RaveCallbackResult.RESULT_CANCELED);
    }
    
    /**
     * Hands this scene's parent listener to another scene, so that scene reports to the parent
     * directly. This scene's own listener is then cleared, and its completion only clears the
     * password.
     */
    public void disableSceneCompletionReporting(ModalWindowScene scene)
    {
    	if (scene != null)
    	{
    		scene.setSceneCompleteListener(getParentCompletionListener());
    	}
    	
    	setSceneCompleteListener(null);
    }

    /**
     * Error and message dialogs are built the same way: one "Ok" button and no cancel button.
     */
    public void showErrorAlertDialog(CharSequence... msg){
        showErrorAlertDialog(null, msg);
    }

    public void showErrorAlertDialog(BigFishDialogScene.DismissHandler dismissHandler,CharSequence... msg){
        showOkCancelDialog(dismissHandler,"Ok", null, msg);
    }

    public void showMessageAlertDialog(CharSequence... msg){
        showMessageAlertDialog(null, msg);
    }

    public void showMessageAlertDialog(BigFishDialogScene.DismissHandler dismissHandler,CharSequence... msg){
        showOkCancelDialog(dismissHandler,"Ok", null, msg);
    }

    /**
     * The meta is recorded before the dialog is built so onViewAdded can rebuild it. Several
     * messages become list rows, each localized and parsed as HTML; a single message becomes a
     * padded, centered TextView. Example: two message keys show two list rows and no custom view.
     */
    public void showOkCancelDialog(final BigFishDialogScene.DismissHandler dismissHandler, CharSequence ok, CharSequence cancel, CharSequence... msg) {
        if (null == mDialogMetas)
        {
            mDialogMetas = new ArrayList<>();
        }
        final DialogMeta meta = new DialogMeta(dismissHandler, ok, cancel, msg);
        mDialogMetas.add(meta);

        Context context = getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // A null or empty message array is replaced with a generic error line, so the dialog is
        // never blank.
        if (msg == null || msg.length <= 0) {
            msg = new CharSequence[]{"Unknown error occured. Please contact developers."};
        }

        if (msg.length > 1) {
            CharSequence formatted[] = new CharSequence[msg.length];
            for (int index = 0; index < msg.length; ++index) {
                formatted[index] = Html.fromHtml(getLocalizedString(msg[index]).toString());
            }
            builder.setItems(formatted, null);
        } else if (msg.length == 1) {
            String message = msg[0].toString();

            TextView view = new TextView(context);
            // 10 dp is converted to pixels; at densityDpi 320 this is 10 × 320 / 160 = 20 px of
            // padding on each side.
            int margins = (int)toPx(10);
            view.setPadding(margins, margins, margins, margins);
            view.setText(Html.fromHtml(getLocalizedString(message).toString()));
            // Center the message text
            view.setGravity(Gravity.CENTER_HORIZONTAL);
            HtmlTextView.prepareTextView(view, null);

            builder.setView(view);
        }

        // Every close path, whether a button or a cancel, clears the busy flag before the caller's
        // handler runs; the removal runnable then clears it again and drops this dialog's meta.
        DismissHandlerWrapper wrapper = new DismissHandlerWrapper(
                new BigFishDialogScene.DismissHandler()
                {
                    @Override
                    public void onDismiss(boolean cancel)
                    {
                        setSceneIsBusy(false);
                        if (dismissHandler != null)
                        {
                            dismissHandler.onDismiss(cancel);
                        }
                    }
                }
        , new Runnable() {
            @Override
            public void run() {
                setSceneIsBusy(false);
                // Removes the meta from whatever list mDialogMetas holds at that moment, which
                // after onViewAdded is the rebuilt list.
                mDialogMetas.remove(meta);
            }

        });

        // Both buttons share one wrapper; the which argument tells them apart in
        // DismissHandlerWrapper.
        builder.setPositiveButton(getLocalizedString(ok), wrapper);

        // Only add a cancel button if cancel text was passed in
        if (cancel != null)
            builder.setNegativeButton(getLocalizedString(cancel), wrapper);
        // The cancel listener covers closing without a button, such as the back key.
        builder.setOnCancelListener(wrapper);
        AlertDialog dialog = builder.create();
        dialog.show();
        // Stored after show so onViewAdded can check and dismiss this exact dialog later.
        meta.setAlertDialog(dialog);

    }

    /**
     * Pixels = dp × densityDpi / 160; at 480 dpi, 10 dp gives 30 px.
     */
    public float toPx(float dp) {
        return dp * ((float)getActivity().getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * The inverse of toPx: at 480 dpi, 30 px gives 10 dp.
     */
    public float toDp(float px) {
        return px / ((float)getActivity().getResources().getDisplayMetrics().densityDpi / (float)DisplayMetrics.DENSITY_DEFAULT);
    }
    
    private void setupCustomProgressDisplay() {
        // Each constructor call installs a new global display bound to that scene's activity, and
        // MidaLor.getProgress() is expected to return it for show and dismiss.
        MidaLor.setProgressDisplay(new RaveProgressDisplay() {

            @Override
            public void setMessage(final CharSequence message) {
                // Off the UI thread, the posted runnable runs later, after the lock is released;
                // on the UI thread, runOnUiThread runs it at once, still inside the lock.
                synchronized(_mutex)
                {
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (sDialog != null) {
                                sDialog.setMessage(getLocalizedString(message));
                            }
                        }
                    });
                }
            }

            @Override
            public void show(final CharSequence message, final CancelHandler callback) {

                synchronized(_mutex)
                {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // A new dialog is needed when none exists or its view is not in a
                            // window; otherwise the current one is rebound to this activity and
                            // only its message, listener and callback are updated, without showing
                            // it again.
                            boolean needNewDialog = sDialog == null || sDialog.getView() == null || !sDialog.getView().isInWindow();
                            if (needNewDialog) {
                                sDialog = new BigFishProgressDialog(getActivity());
                            } else {
                                sDialog.setContext(getActivity());
                            }

                            sDialog.setMessage(getLocalizedString(message));
                            // When the dialog finishes, the busy flag is reset and the shared
                            // reference cleared, so the next show builds a new dialog.
                            sDialog.setListener(new RaveSceneListener() {
                                @Override
                                public void onSceneComplete(boolean cancel, RaveException reason) {
                                    synchronized (_mutex) {
                                        setSceneIsBusy(false);
                                        sDialog = null;
                                    }
                                }
                            });
                            sDialog.setCallback(callback);
                            if (needNewDialog) {
                                showSceneContextDialog(sDialog);
                            }
                        }
                    });
                }
            }

            @Override
            public void dismiss() {

                // While a scene is marked busy the dismiss is ignored and the dialog stays up;
                // dismissRaveProgressDialog clears the flag first so its own request goes through.
                if (sceneIsBusy())
                {
                    return;
                }
                synchronized(_mutex)
                {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (sDialog != null) {
                                sDialog.finish();
                            }

                            // The shared reference is cleared even when no dialog existed, so the
                            // next show always creates a new one.
                            sDialog = null;
                        }
                    });
                }
            }
        });
    }

    /**
     * A static lock, since the dialog it guards is static and shared by every scene's progress
     * display.
     */
    private static final Object _mutex;
    static
    {
        _mutex = new Object();
    }
    protected boolean sceneIsBusy()
    {
        return sSceneIsBusy;
    }

    protected void setSceneIsBusy(boolean isBusy)
    {
        sSceneIsBusy = isBusy;
    }

    /**
     * Affects only the current shared progress dialog; nothing happens when none is shown.
     */
    public void updateCancelButtonVisibility(final int visibility) {
        if (sDialog != null) {
            sDialog.setCancelButtonVisibility(visibility);
        }
    }

    /**
     * Wraps a scene in a view marked as a dialog and gives it centered, wrap-content layout params
     * before showing it.
     */
    private void showSceneContextDialog(RaveSceneContext context) {
        SceneContextView sceneView = new SceneContextView(getActivity());
        sceneView.setIsDialog(true);
        sceneView.setSceneContext(context);
        context.setSceneContextView(sceneView);
        sceneView.setSceneLayoutParams(
                createWindowManagerLayoutParams(mActivity)
        );
        sceneView.show();
    }

    protected void clearPassword() {
        sCachedPassword = "";
        if (null != mPasswordTextField) {
            mPasswordTextField.setText("");
        }
    }
    
    protected void showRaveProgressDialog(String message, RaveProgressDisplay.CancelHandler callback){
    	// Busy is set before showing, so a dismiss arriving while the progress dialog is up is
    	// ignored until the flag is cleared.
    	setSceneIsBusy(true);
        MidaLor.getProgress().show(message, callback);
    }
    
    protected void dismissRaveProgressDialog() {
    	// Cleared before dismissing, since dismiss() returns early while the flag is true.
    	setSceneIsBusy(false);
        MidaLor.getProgress().dismiss();
    }

    /**
     * The plugin key and exception are saved as a pair; the getters below return them.
     */
    protected void saveRaveInstanceState(String pluginKey, RaveException exception){
        mPluginKeyNameSavedInstance = pluginKey;
        mExceptionSavedInstance = exception;
    }

    public String getPluginKeyNameInstance(){
        return mPluginKeyNameSavedInstance;
    }

    public RaveException getExceptionInstance(){
        return mExceptionSavedInstance;
    }

    /**
     * Checks exactly two levels down: a wrapper whose cause's cause is a
     * RaveAlreadyAuthenticatedException gives true, while that exception as the direct cause gives
     * false.
     */
    protected boolean isRaveAlreadyAuthenticatedCause(Exception e){

        Throwable cause =  e.getCause();

        return cause != null && cause.getCause() != null && cause.getCause() instanceof RaveAlreadyAuthenticatedException;
    }

}
