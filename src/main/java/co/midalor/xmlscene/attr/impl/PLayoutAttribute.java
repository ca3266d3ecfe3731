/*
 * Reads a layout declaration whose first word names a layout type and whose remaining text
 * configures it. Just before the view is built, it hands the resulting layout strategy to the
 * view's builder. The finished-view and builder phases do nothing.
 */
package co.midalor.xmlscene.attr.impl;

import android.content.Context;
import android.text.TextUtils;

import co.midalor.xmlscene.attr.AttributePriority;
import co.midalor.xmlscene.attr.IXMLScenePrioritizedAttribute;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IStrategizedLayout;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;
import co.midalor.xmlscene.view.layout.LayoutType;

public class PLayoutAttribute implements IXMLScenePrioritizedAttribute {

    private String attributes = null;
    private LayoutType layoutType;

    @Override
    public AttributePriority getPriority() {
        return AttributePriority.High;
    }

    @Override
    public void setupValue(String value) {
        String trimmedValue = value.trim();
        // An empty or unknown type name leaves layoutType null, which makes onPreBuildView return
        // at once.
        if (TextUtils.isEmpty(trimmedValue)) return;
        String[] parts = trimmedValue.split(" ");
        if (parts.length > 0) {
            layoutType = LayoutType.findTypeByName(parts[0]);
            if (layoutType != null) {
                // For a value such as 'T 10 20' where T is a known type name, the name is removed
                // and attributes becomes '10 20'.
                attributes = value.replace(layoutType.typeName, "").trim();
            }
        }
    }

    @Override
    public void apply(BuildingResult result) {
    }

    @Override
    public void apply(Context context, XMLSceneViewBuilder result) {
    }

    @Override
    public void onPreBuildView(Context context, IXMLSceneConcreteViewBuilder parentBuilder, IXMLSceneConcreteViewBuilder viewBuilder) {
        if (layoutType == null) return;
        // Builders that do not accept a layout strategy are skipped; a fresh strategy is created
        // from attributes on each call.
        if (viewBuilder instanceof IStrategizedLayout) {
            IStrategizedLayout il = (IStrategizedLayout) viewBuilder;
            il.setLayoutStrategy(layoutType.getLayoutStrategy(attributes));
        }

    }
}
