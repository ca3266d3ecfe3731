package co.midalor.xmlscene.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import co.midalor.xmlscene.IAssetsContext;
import co.midalor.xmlscene.XMLSceneLog;
import co.midalor.xmlscene.attr.AttributeComparator;
import co.midalor.xmlscene.attr.IXMLSceneAttribute;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One parsed scene element: its view name, attributes and child elements. It makes the concrete
 * builder registered for its view name.
 */
public class XMLSceneViewBuilder {

    private static final String TAG = XMLSceneViewBuilder.class.getSimpleName();

    private String viewName;
    private IAssetsContext assetsContext;
    /**
     * Lists keep XML order. The add methods keep null and duplicate entries out.
     */
    private final List<IXMLSceneAttribute> attributes = new ArrayList<IXMLSceneAttribute>();
    private final List<XMLSceneViewBuilder> childViewBuilders = new ArrayList<XMLSceneViewBuilder>();

    public XMLSceneViewBuilder setViewName(String viewName) {
        this.viewName = viewName;
        return this;
    }

    public String getViewName() {
        return viewName;
    }

    public void setAssetsContext(IAssetsContext assetsContext) {
        this.assetsContext = assetsContext;
    }

    public IAssetsContext getAssetsContext() {
        return assetsContext;
    }

    /**
     * Null (an unknown attribute name) and an attribute already held are dropped, so a builder
     * that is built again, and merges the same parts again, does not grow.
     */
    public void addAttribute(IXMLSceneAttribute attribute) {
        // contains uses equals, so attributes that compare equal count as one.
        if (attribute != null && !attributes.contains(attribute)) {
            attributes.add(attribute);
        }
    }

    /**
     * @return a copy of the attributes
     */
    public List<IXMLSceneAttribute> getAttributes() {
        return new ArrayList<IXMLSceneAttribute>(attributes);
    }

    /**
     * A child already held is dropped, as with attributes.
     */
    public void addChildViewBuilder(XMLSceneViewBuilder builder) {
        if (builder != null && !childViewBuilders.contains(builder)) {
            childViewBuilders.add(builder);
        }
    }

    /**
     * @return a copy of the child builders
     */
    public List<XMLSceneViewBuilder> getChildViewBuilders() {
        return new ArrayList<XMLSceneViewBuilder>(childViewBuilders);
    }

    /**
     * Applies the attributes to this builder first, by priority, since they may add attributes and
     * children or change the view name; then creates the concrete builder for the view name and
     * hands it the parent, the parent's tap listeners, the attributes and the children.
     *
     * @return the concrete builder, or null when no builder is registered for the view name
     */
    public IXMLSceneConcreteViewBuilder createConcreteViewBuilder(Context context, IXMLSceneConcreteViewBuilder parentBuilder,
                                                                  View parentView) {
        // This is a copy, so attributes added while applying do not disturb the loop. Those added
        // attributes are not applied in this pass.
        List<IXMLSceneAttribute> sortedAttributes = getAttributes();
        // The order is reversed, so the attributes the comparator ranks highest run first.
        Collections.sort(sortedAttributes, Collections.reverseOrder(new AttributeComparator()));
        for (IXMLSceneAttribute attribute : sortedAttributes) {
            attribute.apply(context, this);
        }

        // The lookup comes after the attributes ran, because one of them may have changed
        // viewName.
        IXMLSceneConcreteViewBuilder concreteBuilder = XMLSceneViewFactory.getInstance().getBuilder(viewName);
        if (concreteBuilder == null) {
            // The element and its whole subtree are then left unbuilt.
            XMLSceneLog.w(TAG, "Unknown view: " + viewName);
            return null;
        }

        concreteBuilder.setParentBuilder(parentBuilder);
        concreteBuilder.setParentView(parentView);
        if (parentBuilder != null) {
            // A root builder gets no tap provider from here.
            concreteBuilder.setOnTapListenerProvider(parentBuilder.getOnTapListenerProvider());
        }
        // Copies taken now include the attributes and children added by the loop above.
        concreteBuilder.addAttributes(getAttributes());
        concreteBuilder.addChildViewBuilders(getChildViewBuilders());

        return concreteBuilder;
    }

    /**
     * Builds the view tree of this element. The view is not added to parentView; the parent only
     * serves as the layout parent of the element.
     *
     * @return the result, or null when no builder is registered for the view name
     */
    public BuildingResult build(Context context, IXMLSceneConcreteViewBuilder parentBuilder, ViewGroup parentView) {
        IXMLSceneConcreteViewBuilder concreteBuilder = createConcreteViewBuilder(context, parentBuilder, parentView);
        if (concreteBuilder == null) {
            return null;
        }
        return concreteBuilder.build(context);
    }
}
