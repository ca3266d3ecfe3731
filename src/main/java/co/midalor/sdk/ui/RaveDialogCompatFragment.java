/*
 * A support-library dialog fragment that builds its content from XML scenes by delegating nearly
 * every call to one RaveSceneContext. That context starts without an Android context and receives
 * the activity in onAttach. The constructor drops the dialog title and registers a tap listener
 * for the handleBack XML id that dismisses the dialog. As a result, any scene element with that id
 * closes the dialog.
 */
package co.midalor.sdk.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.midalor.sdk.RaveSceneContext;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;

import com.valrabex.cssengine.CSSEngine;

import java.util.Collection;

public abstract class RaveDialogCompatFragment extends DialogFragment {
    /**
     * The scene context is created with a null context, and onAttach supplies the activity later.
     */
    private RaveSceneContext sceneContext = new RaveSceneContext(null);

    protected RaveDialogCompatFragment() {
        super();
        setStyle(STYLE_NO_TITLE, 0);
        // This listener is registered in the constructor, before any activity is attached, so
        // every subclass gets the back handler.
        addOnTapListeners();
    }

    private void addOnTapListeners() {
        addOnTapListener("handleBack", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RaveDialogCompatFragment.this.dismiss();
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.sceneContext.setContext(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The root view comes from the scene context rather than the inflater, so the inflater,
        // container and saved state go unused here.
        return this.sceneContext.createDefaultRootView();
    }

    protected void loadSceneXML(String sceneId, ViewGroup root) {
        this.sceneContext.loadSceneXML(sceneId, root);
    }

    protected View findViewByXMLId(String xmlId) {
        return this.sceneContext.findViewByXMLId(xmlId);
    }

    public Collection<IXMLSceneConcreteViewBuilder> findBuildersById(String xmlId) {
        return this.sceneContext.findBuildersById(xmlId);
    }

    protected void applyCSS(View view) {
        this.sceneContext.applyCSS(view);
    }

    protected void applyCSS(String cssFileName, View root) {
        this.sceneContext.applyCSS(cssFileName, root);
    }

    protected void addOnTapListener(String xmlId, View.OnClickListener onClickListener) {
        this.sceneContext.addOnTapListener(xmlId, onClickListener);
    }

    protected ViewGroup createDefaultRootView() {
        return this.sceneContext.createDefaultRootView();
    }

    protected CSSEngine getCSSEngine() {
        return this.sceneContext.getCSSEngine();
    }

    protected ViewGroup getSceneFragmentContentView() {
        // This works only after onCreateView, since getView returns null before then. Because
        // instanceof also rejects null, a missing content view and one that is not a ViewGroup
        // both give null.
        View view = this.getView().findViewById(RaveSceneContext.getSceneFragmentContentViewId());
        if (view instanceof ViewGroup) {
            return (ViewGroup)view;
        } else {
            return null;
        }
    }

    public BuildingResult loadSceneViewBuilder(String sceneId, ViewGroup root) {
        return this.sceneContext.loadSceneViewBuilder(sceneId, root);
    }

    protected CharSequence getLocalizedString(CharSequence template) {
        return this.sceneContext.getLocalizedString(template);
    }

    protected void hashTaggedIds(View root) {
        this.sceneContext.hashTaggedIds(root);
    }
}
