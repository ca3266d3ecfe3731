/*
 * Chooses whether a table view builder treats its content as static, dynamic or dynamic-grouped,
 * and passes that choice to the builder before its view is built.
 */
package co.midalor.xmlscene.attr.impl;

import android.content.Context;

import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;
import co.midalor.xmlscene.view.impl.PTableViewBuilder;

public class PListViewContentType implements IXMLSceneAttribute {

    public enum Type {Dynamic, Static, DynamicGroup}

    private Type type;

    public PListViewContentType() {
        type = Type.Static;
    }

    @Override
    public void setupValue(String value) {
        // Matching ignores case, so 'dynamicgroup' selects DynamicGroup; an unknown or null value
        // keeps the current type, which is Static unless set before.
        Type[] types = Type.values();
        for (Type type : types) {
            if (type.name().equalsIgnoreCase(value)) {
                this.type = type;
                break;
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
        // Any builder other than a table view builder is ignored.
        if (viewBuilder == null || !(viewBuilder instanceof PTableViewBuilder)) return;
        ((PTableViewBuilder) viewBuilder).setContentType(type);
    }
}
