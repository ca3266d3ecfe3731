/*
 * Loads another layout file into the current builder's tree. apply reads the assets context from
 * the file-level builder and builds a new builder from the named file. When both builders share a
 * view name, the loaded attributes and children are folded into the current builder. Otherwise the
 * loaded builder is added as one new child. The other hooks do nothing, and the attribute reports
 * Urgent priority.
 */
package co.midalor.xmlscene.attr.impl;

import android.content.Context;

import co.midalor.xmlscene.IAssetsContext;
import co.midalor.xmlscene.LayoutFactory;
import co.midalor.xmlscene.attr.AttributePriority;
import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.attr.IXMLScenePrioritizedAttribute;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The {@link IXMLSceneAttribute} that load new layout from .xml file at nesting level of current
 * view builder
 */
public final class PXmlFileAttribute implements IXMLScenePrioritizedAttribute {

    private String fileName;
    private IAssetsContext assetsContext;

    @Override
    public void setupValue(String value) {
        fileName = value;
    }

    @Override
    public void apply(Context context, XMLSceneViewBuilder fileViewBuilder) {
        // fileViewBuilder must be non-null, and without an assets context or a file name nothing
        // is loaded.
        assetsContext = fileViewBuilder.getAssetsContext();
        if (assetsContext == null || fileName == null) {
            return;
        }

        XMLSceneViewBuilder toMergeWithFileViewBuilder = new LayoutFactory().createViewBuilder(
                context, fileName, assetsContext);
        // A matching view name means the loaded root describes the same view, so its contents are
        // merged instead of adding a duplicate nesting level.
        if (fileViewBuilder.getViewName().equals(toMergeWithFileViewBuilder.getViewName())) {
            processTheSameBuilder(context, fileViewBuilder, toMergeWithFileViewBuilder);
        } else {
            processNewBuilder(fileViewBuilder, toMergeWithFileViewBuilder);
        }
    }

    private void processTheSameBuilder(Context context, XMLSceneViewBuilder fileViewBuilder,
            XMLSceneViewBuilder fileViewBuilderToMerge) {
        final List<IXMLSceneAttribute> currentBuilderAttributes = fileViewBuilder
                .getAttributes();
        final List<IXMLSceneAttribute> loadingBuilderAttributes = fileViewBuilderToMerge
                .getAttributes();

        // Keyed by attribute class, so at most one attribute per class survives. Because current
        // attributes are put second, a size attribute in the current builder replaces a loaded
        // size attribute.
        final HashMap<Class<?>, IXMLSceneAttribute> attributesToApply = new HashMap<Class<?>, IXMLSceneAttribute>();
        addAllAttributesToMap(loadingBuilderAttributes, attributesToApply);
        // current file builder attributes have priority, so they are added last and replace loaded ones
        addAllAttributesToMap(currentBuilderAttributes, attributesToApply);

        // HashMap order is unspecified, so the attributes are added and applied in no fixed order.
        for (IXMLSceneAttribute attribute : attributesToApply.values()) {
            fileViewBuilder.addAttribute(attribute);
            // Skipping this instance stops it from loading the same file again and recursing.
            if (attribute != this) {
                attribute.apply(context, fileViewBuilder);
            }
        }
        // Each child of the loaded root is handed to the current builder in the loaded builder's
        // order.
        for (XMLSceneViewBuilder builder : fileViewBuilderToMerge.getChildViewBuilders()) {
            fileViewBuilder.addChildViewBuilder(builder);
        }
    }

    private void addAllAttributesToMap(List<IXMLSceneAttribute> attributes,
            HashMap<Class<?>, IXMLSceneAttribute> map) {
        for (IXMLSceneAttribute attribute : attributes) {
            Class<?> klazz = attribute.getClass();
            map.put(klazz, attribute);
        }
    }

    private void processNewBuilder(XMLSceneViewBuilder fileViewBuilder,
            XMLSceneViewBuilder fileViewBuilderToMerge) {
        // The loaded builder, with its own attributes and children, becomes one child of the
        // current builder.
        List<XMLSceneViewBuilder> list = new ArrayList<XMLSceneViewBuilder>(1);
        list.add(fileViewBuilderToMerge);
        for (XMLSceneViewBuilder viewBuilder : list) {
            fileViewBuilder.addChildViewBuilder(viewBuilder);
        }
    }

    @Override
    public void onPreBuildView(Context context, IXMLSceneConcreteViewBuilder builder,
                              IXMLSceneConcreteViewBuilder parentViewBuilder) {
        // do nothing
    }

    @Override
    public void apply(BuildingResult buildingResult) {
        // do nothing
    }

    @Override
    public AttributePriority getPriority() {
        return AttributePriority.Urgent;
    }
}
