/*
 * Presents a progress dialog scene with a status message and an optional cancel button, built from
 * the ProgressWidget XML and CSS placed inside the ModalWindowWidget frame. Taps named cancel and
 * dismiss go through two static listener wrappers, and each constructor call points them at its
 * own instance, so the most recently built dialog receives those taps. Cancel-button visibility is
 * also static, so it carries over to the next dialog until a cancel tap, dismiss tap or back press
 * resets it to GONE. A message set before the view exists is stored and applied in
 * onSceneViewCreated, and a later one updates the label at once.
 */
package co.midalor.bigfishscenepack.ui.scene.impl.dialog;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.midalor.bigfishscenepack.ui.scene.BigFishDialogScene;
import co.midalor.sdk.ui.RaveProgressDisplay;
import co.midalor.util.logger.RaveLog;
import co.midalor.xmlscene.view.impl.AbsPWidgetBuilder;

public class BigFishProgressDialog extends BigFishDialogScene {
    
    public static final String FRAGMENT_TAG        =
            "co.midalor.bigfishscenepack.ui.scene.impl.dialog.BigFishProgressDialog";
    public static final String SCENE_NAME          = "Progress";

    private static final String TAG = BigFishProgressDialog.class.getSimpleName();

    public static final String PROGRESS_WIDGET_XML_FILE_NAME = "ProgressWidget.xml";
    public static final String PROGRESS_WIDGET_CSS_FILE_NAME = "ProgressWidget.css";

    private static ViewGroup sRootView = null;
    /**
     * Shared by all instances and reapplied when each dialog's view is created; only GONE and
     * VISIBLE are ever stored.
     */
    private static int sCancelButtonVisibility = View.GONE;
    /**
     * Created once for the class and registered by every instance; setListener in the constructor
     * replaces the delegate the wrapper forwards to.
     */
    private static OnClickListenerWrapper sOnCancelTapListener = new OnClickListenerWrapper();
    private static OnClickListenerWrapper sOnDismissTapListener = new OnClickListenerWrapper();

    private CharSequence mMessage;
    private RaveProgressDisplay.CancelHandler mCallback;

    private boolean mIsActive;

    public static void initializeProgressDialog(final Context context) {
        // Empty; calling it only triggers the static initialization of this class.
    }
    
    public BigFishProgressDialog(Activity activity) {
        super(activity);
        addOnTapListener("cancel", sOnCancelTapListener);
        addOnTapListener("dismiss", sOnDismissTapListener);
        
        // The cancel tap notifies the cancel handler, if one is set, before resetting the shared
        // visibility and calling finish(true).
        sOnCancelTapListener.setListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    mCallback.onCancel();
                }

                sCancelButtonVisibility = View.GONE;
                finish(true);
            }
        });

        // Same as the cancel path except that it ends with dismiss() instead of finish(true).
        sOnDismissTapListener.setListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    mCallback.onCancel();
                }

                sCancelButtonVisibility = View.GONE;
                dismiss();
            }
        });
    }

    @Override
    protected String getCSSResourceFileName() {
        return PROGRESS_WIDGET_CSS_FILE_NAME;
    }

    @Override
    protected String getXmlResourceFileName() {
        return PROGRESS_WIDGET_XML_FILE_NAME;
    }

    @Override
    public ViewGroup createDefaultRootView() {
        ViewGroup parentGroup = super.createDefaultRootView();
        if (parentGroup instanceof ViewGroup) {
            // Load the XML file into the root view
            String fileName = "ModalWindowWidget.xml";
            loadSceneXML(fileName, parentGroup);

            // Apply the CSS stylesheet to the root view
            fileName = "ModalWindowWidget.css";
            applyCSS(fileName, parentGroup);

            // When the frame has exactly one child, that child's background is set to fully
            // transparent ARGB 0.
            if (parentGroup.getChildCount() == 1) {
                View child = parentGroup.getChildAt(0);
                if (child != null) {
                    child.setBackgroundColor(0x00000000);
                }
            }
            
            // Setup runs in order: the content is filled first, then the tagged ids are hashed, so
            // the status-label and cancel-button lookups in onSceneViewCreated run after hashing.
            View contentContainer = findViewByXMLId("content-view");
            if (contentContainer instanceof ViewGroup) {
                ViewGroup group = (ViewGroup)contentContainer;
                onSetupContentView(group);
                // Hash any view items by IDs provided
                hashTaggedIds(parentGroup);
                
                onSceneViewCreated(group);
            }
        }
        return parentGroup;
    }

    public void setMessage(CharSequence message) {
        mMessage = message;

        // mIsActive becomes true only in onSceneViewCreated, so before that the message is just
        // stored for later.
        if (mIsActive) {
            updateMessage();
        }
    }

    public void setCallback(RaveProgressDisplay.CancelHandler callback) {
        mCallback = callback;
    }
    
    @Override
    public void onSceneViewCreated(ViewGroup sceneRootView) {
        mIsActive = true;
        updateMessage();
        // Reapplies the shared static visibility, which may have been set while no view existed or
        // by an earlier dialog.
        setCancelButtonVisibility(sCancelButtonVisibility);
    }

    private void updateMessage() {
        View view = findViewByXMLId("status-label");
        // If the label is missing or is not a TextView, the message is not shown and an error is
        // logged.
        if (view instanceof TextView) {
            ((TextView)view).setText(mMessage);
        } else {
            RaveLog.e(TAG, "Error finding status label");
        }
    }

    @Override
    public void onBackPressed() {
        // Back presses are ignored while the cancel button is hidden; when it is visible they act
        // like a dismiss tap.
        if (sCancelButtonVisibility == View.VISIBLE) {
            if (mCallback != null) {
                mCallback.onCancel();
            }

            sCancelButtonVisibility = View.GONE;
            dismiss();
        }
    }

    public void setCancelButtonVisibility(int visibility) {
        // Any other value, such as INVISIBLE, is ignored and changes neither the shared state nor
        // the view.
        if (visibility == View.GONE || visibility == View.VISIBLE) {
            sCancelButtonVisibility = visibility;

            View view = findViewByXMLId("cancel-button");
            if (view != null) {
                view.setVisibility(visibility);
            }
        }
    }

    /**
     * Adds a layer between the registered tap listener and the real one, so the delegate can be
     * swapped after registration; with no delegate set, a tap does nothing.
     */
    private final static class OnClickListenerWrapper implements View.OnClickListener {
        private View.OnClickListener mListener;

        public OnClickListenerWrapper() {
        }

        @Override
        public final void onClick(View v) {
            if (mListener != null) {
                mListener.onClick(v);
            }
        }

        void setListener(View.OnClickListener listener) {
            mListener = listener;
        }
    }

    public static class Builder extends AbsPWidgetBuilder {
        
        public static final String PEGASUS_XML_TAG_NAME = "progress-widget";
        
        public Builder() {
            super();
        }
    }
}
