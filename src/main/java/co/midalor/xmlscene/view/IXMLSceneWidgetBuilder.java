package co.midalor.xmlscene.view;

import android.view.View;
import android.view.View.OnClickListener;

/**
 * Builder that keeps its own tap listeners; "onTap" names inside it are resolved here first.
 */
public interface IXMLSceneWidgetBuilder<V extends View> extends IXMLSceneConcreteViewBuilder<V> {

    /**
     * Names are those given in onTap values. Lookup here comes before the outer provider.
     */
    OnClickListener getOnTapListenerByName(String listenerName);

    OnClickListener addOnTapListener(String listenerName, OnClickListener listener);

    OnClickListener removeOnTapListener(String listenerName);
}
