/*
 * A framework dialog fragment that forwards scene loading, view lookup, CSS, tap listeners and
 * localization to a RaveSceneContext, which receives its activity in onAttach.
 */
package co.midalor.sdk.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;

import co.midalor.sdk.RaveSceneContext;

@TargetApi(11)
public abstract class RaveDialogFragment extends DialogFragment {
    /**
     * The field initializer runs before the fragment is attached, so getActivity is null here and
     * onAttach sets the attached activity as its context.
     */
    private RaveSceneContext sceneContext = new RaveSceneContext(this.getActivity());

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.sceneContext.setContext(activity);
    }

    protected void loadSceneXML(String sceneId, ViewGroup root) {
        this.sceneContext.loadSceneXML(sceneId, root);
    }

    protected View findViewByXMLId(String xmlId) {
        return this.sceneContext.findViewByXMLId(xmlId);
    }

    /**
     * Unlike the support-library variant, CSS here can be applied only through a named stylesheet
     * to a ViewGroup root.
     */
    protected void applyCSS(String cssFileName, ViewGroup root) {
        this.sceneContext.applyCSS(cssFileName, root);
    }

    protected void addOnTapListener(String xmlId, View.OnClickListener onClickListener) {
        this.sceneContext.addOnTapListener(xmlId, onClickListener);
    }

    /**
     * The key is passed straight through as the template the scene context localizes.
     */
    protected CharSequence getLocalizedString(String key) {
        return this.sceneContext.getLocalizedString(key);
    }

}
