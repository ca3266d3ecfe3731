/*
 * Builds a widget whose view is the view of one content builder, taken from the first child
 * builder it is given. Size, position and frame attributes are forwarded to that content builder.
 * Every other attribute stays on the widget and is applied twice: once to the widget builder with
 * no view, and once to the real view. The content builder and its result are cached, so repeated
 * builds reuse the same view until resetPreviousBuildingResult clears the result. Named tap
 * listeners are kept in a map for lookup by name.
 */
package co.midalor.xmlscene.view.impl;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;

import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.attr.impl.PFrameAttribute;
import co.midalor.xmlscene.attr.impl.PSizeAttribute;
import co.midalor.xmlscene.attr.impl.PViewPositionAttribute;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.IXMLSceneWidgetBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public abstract class AbsPWidgetBuilder extends AbsPConcreteViewBuilder<View> implements IXMLSceneWidgetBuilder<View> {

    /**
     * Tap listeners are stored by name, and adding a listener under an existing name replaces the
     * old one.
     */
    private final HashMap<String, OnClickListener> onTapListeners = new HashMap<String, OnClickListener>();

    /**
     * Only the first child builder ever handed to addChildViewBuilders; any other children are
     * ignored.
     */
    private XMLSceneViewBuilder contentViewBuilder;
    /**
     * Created once on the first build and kept afterwards, so later builds reuse the same content
     * builder.
     */
    private IXMLSceneConcreteViewBuilder concreteBuilder;
    /**
     * Queues content attributes that arrive before the content builder is known. It is set to null
     * once they have been handed over.
     */
    private ArrayList<IXMLSceneAttribute> contentViewBuilderAttributes;
    /**
     * The content's building result, reused by createNewView and insertChildViews until it is
     * reset.
     */
    private BuildingResult result;

    @Override
    protected View createNewView(Context context) {
        // Without content there is nothing to show, so the widget's view is null.
        if (contentViewBuilder == null) {
            return null;
        }

        if (concreteBuilder == null) {
            // Passes this widget as the parent builder, so the content sees the widget rather than
            // the widget's own parent.
            concreteBuilder = contentViewBuilder.createConcreteViewBuilder(context, this, getParentView());
        }
        if (result == null) {
            if (concreteBuilder != null) {
                result = concreteBuilder.build(context);
            }
        }

        return result == null ? null : result.view;
    }

    @Override
    public IXMLSceneConcreteViewBuilder<View> addChildViewBuilders(Collection<XMLSceneViewBuilder> builders) {
        // Once the concrete builder exists, new children are ignored. Otherwise the first element
        // replaces the content; for example, [a, b] makes a the content and drops b.
        if (concreteBuilder == null && builders.size() > 0) {
            contentViewBuilder = builders.iterator().next();
            // Hands over any size, position or frame attributes that were queued before the
            // content was known.
            setupContentViewBuilderAttributes();
        }

        return this;
    }

    @Override
    public IXMLSceneConcreteViewBuilder<View> addAttributes(Collection<IXMLSceneAttribute> attributes) {
        if (attributes == null) {
            return this;
        }

        if (contentViewBuilderAttributes == null) {
            contentViewBuilderAttributes = new ArrayList<IXMLSceneAttribute>();
        }
        ArrayList<IXMLSceneAttribute> restOfAttributes = new ArrayList<IXMLSceneAttribute>(attributes.size());

        for (IXMLSceneAttribute attribute : attributes) {
            // For example, a PSizeAttribute goes to the content, while every other kind stays on
            // the widget.
            if (isContentAttribute(attribute)) {
                contentViewBuilderAttributes.add(attribute);
            } else {
                restOfAttributes.add(attribute);
            }
        }

        // If the content builder is not known yet, the list stays queued until
        // addChildViewBuilders sets it.
        setupContentViewBuilderAttributes();

        // Only the non-content attributes are stored on the widget and sorted with its other
        // attributes.
        return super.addAttributes(restOfAttributes);
    }

    @Override
    protected void applyAttribute(IXMLSceneAttribute attribute, BuildingResult<View> buildingResult) {
        if (buildingResult == null || buildingResult.builder == null) {
            return;
        }

        // apply once against the widget itself, without a view
        BuildingResult<View> resultWithParentWidget = new BuildingResult<View>(buildingResult.builder, null,
                buildingResult.children);
        attribute.apply(resultWithParentWidget);

        // The second pass runs only when the real view is non-null, because the base method skips
        // results without a view.
        super.applyAttribute(attribute, buildingResult);
    }

    private void setupContentViewBuilderAttributes() {
        if (contentViewBuilder == null || contentViewBuilderAttributes == null) {
            return;
        }

        for (IXMLSceneAttribute attribute : contentViewBuilderAttributes) {
            // Adds each queued attribute to the content builder in the order it was received.
            contentViewBuilder.addAttribute(attribute);
        }

        // After this, addAttributes starts a new list, and that list is flushed straight away
        // because the content builder is now known.
        contentViewBuilderAttributes = null;
    }

    private static boolean isContentAttribute(IXMLSceneAttribute attribute) {
        if (attribute instanceof PSizeAttribute) {
            return true;
        }

        if (attribute instanceof PViewPositionAttribute) {
            return true;
        }

        if (attribute instanceof PFrameAttribute) {
            return true;
        }

        return false;
    }

    @Override
    public OnClickListener getOnTapListenerByName(String listenerName) {
        return onTapListeners.get(listenerName);
    }

    @Override
    public OnClickListener addOnTapListener(String listenerName, OnClickListener listener) {
        // Returns the listener that was stored under this name before, or null if there was none.
        return onTapListeners.put(listenerName, listener);
    }

    @Override
    public OnClickListener removeOnTapListener(String listenerName) {
        return onTapListeners.remove(listenerName);
    }

    @Override
    protected List<BuildingResult> insertChildViews(View parentView, Collection<XMLSceneViewBuilder> childBuilders) {
        return new ArrayList<BuildingResult>(1) {{
            add(result);
        }};
    }

    @Override
    public void setParentBuilder(IXMLSceneConcreteViewBuilder parentBuilder) {
        // Takes the parent builder's width and height objects, replacing the WRAP_CONTENT
        // defaults.
        super.setParentBuilder(parentBuilder);

        if (parentBuilder != null) {
            setWidth(parentBuilder.getWidth());
            setHeight(parentBuilder.getHeight());
        }
    }

    /**
     * Null before the first build and after a reset.
     */
    public BuildingResult getBuildingResultResult() {
        return result;
    }

    /**
     * The next build then builds a new view with the cached content builder, because only the
     * result is cleared, not the builder.
     */
    protected void resetPreviousBuildingResult() {
        result = null;
    }
}
