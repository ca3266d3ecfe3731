/*
 * Contract for the builder that makes one element's Android view. XMLSceneViewBuilder gets it from
 * the factory and sets the parent builder, the parent view and the parent's tap-listener provider.
 * It then adds the attributes and child builders and calls build, whose BuildingResult pairs the
 * view with this builder and its children's results.
 */
package co.midalor.xmlscene.view;

import android.content.Context;
import android.view.View;

import co.midalor.xmlscene.IOnTapListenerProvider;
import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.attr.dimention.PSizeDimension;

import java.util.Collection;

/**
 * Builds the Android view of one scene element, with its attributes and child elements.
 */
public interface IXMLSceneConcreteViewBuilder<V extends View> {

    /**
     * Receives a copy of the element's attributes after they were already applied to the element
     * builder.
     */
    IXMLSceneConcreteViewBuilder<V> addAttributes(Collection<IXMLSceneAttribute> attributes);

    IXMLSceneConcreteViewBuilder<V> addChildViewBuilders(Collection<XMLSceneViewBuilder> builders);

    BuildingResult<V> build(Context context);

    void applyAttributes(BuildingResult<V> buildingResult);

    PSizeDimension getWidth();

    void setWidth(PSizeDimension width);

    PSizeDimension getHeight();

    void setHeight(PSizeDimension height);

    IXMLSceneConcreteViewBuilder getParentBuilder();

    void setParentBuilder(IXMLSceneConcreteViewBuilder parentBuilder);

    void setParentView(View parentView);

    View getParentView();

    void setOnTapListenerProvider(IOnTapListenerProvider onTapListenerProvider);

    IOnTapListenerProvider getOnTapListenerProvider();

    /**
     * BuildingResult.findBuildersById reads the id attributes from here.
     */
    Collection<IXMLSceneAttribute> getAttributes();

    Collection<XMLSceneViewBuilder> getChildViewBuilders();
}
