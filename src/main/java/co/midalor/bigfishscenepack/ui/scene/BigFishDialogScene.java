package co.midalor.bigfishscenepack.ui.scene;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import co.midalor.sdk.RaveSceneContext;

/**
 * Base for scenes that load their layout from an XML file and a CSS file named by the subclass,
 * and that report a finished dismissal through an optional handler.
 */
public abstract class BigFishDialogScene extends RaveSceneContext {
    /* the activity that will host this scene */
    private Activity mActivity;

    protected DismissHandler mDismissHandler;

    public interface DismissHandler{
        public void onDismiss(boolean animated);
    }

    /**
     * Constructor for the class
     * @param activity the activity that will host this scene
     */
    public BigFishDialogScene(Activity activity) {
        super(activity);

        mActivity = activity;
        // Any view tagged "dismiss" in the scene XML closes the scene; this is registered in both
        // constructors.
        addOnTapListener("dismiss", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Same as the one-argument constructor, but also stores a handler that onStop notifies once
     * the scene has finished.
     */
    public BigFishDialogScene(Activity activity, DismissHandler handler) {
        super(activity);

        mActivity = activity;
        mDismissHandler = handler;
        addOnTapListener("dismiss", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    protected void onSetupContentView(ViewGroup root) {
        // let the scene know which XML file to load
        loadSceneXML(getXmlResourceFileName(), root);
        // Styles are applied after the XML is loaded so they reach the views it just created.
        applyCSS(getCSSResourceFileName(), root);

    }

    /**
     * Function that is called when all the views of the scene have been created.
     * @param sceneView the root view of the scene
     */
    public abstract void onSceneViewCreated(ViewGroup sceneView);

    /**
     * @return the XML resource file name that will be loaded by this scene.
     */
    protected abstract String getXmlResourceFileName();

    /**
     * @return the CSS resource file name that will be loaded by this scene.
     */
    protected abstract String getCSSResourceFileName();

    @Override
    public void onStop() {
        super.onStop();

        // onStop can also run while the scene is only hidden, so the handler is told only when the
        // scene has actually finished; a null handler is skipped.
        if (isFinished()) {
            if (mDismissHandler != null) {
                mDismissHandler.onDismiss(true);
            }
        }
    }

    /**
     * Hook for showing error messages; does nothing by default.
     *
     * @param errorString the messages to show
     */
    public void showErrorAlertDialog(String ... errorString){
    }

    /**
     * Hook for showing a message dialog; does nothing by default.
     *
     * @param contentMsg the messages to show
     */
    public void showMessageAlertDialog(String ... contentMsg){
    }

    /**
     * Finishes the scene.
     */
    public void dismiss() {
        // Unlike the "dismiss" tap, which calls finish(), this passes false to finish.
        finish(false);
    }

    /**
     * @return the activity hosting this scene
     */
    public Activity getActivity() {
        return mActivity;
    }

    @Override
    public void setContext(Context context) {
        super.setContext(context);
        // A non-Activity context leaves the stored activity as it was, so getActivity keeps
        // returning the last Activity seen.
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    @Override
    public ViewGroup createDefaultRootView() {
        return super.createDefaultRootView();
    }

}
