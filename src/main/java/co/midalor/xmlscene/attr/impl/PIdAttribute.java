/*
 * Gives the built view an Android id looked up by name among the app's id resources, and also
 * stores the raw name under a fixed tag key. Only the finished-view phase does anything.
 */
package co.midalor.xmlscene.attr.impl;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.constants.XMLSceneGlobalConstants;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

public class PIdAttribute implements IXMLSceneAttribute {

    private String value;

    public PIdAttribute() {
        super();
    }

    @Override
    public void setupValue(String value) {
        this.value = value;
    }

    @Override
    public void apply(BuildingResult result) {
        if (result == null || result.view == null || TextUtils.isEmpty(value)){
            return;
        }
        View view = result.view;
        // getIdentifier returns 0 when the package has no id resource of that name, and that 0 is
        // set as the id; the tag still receives the name either way.
        view.setId(view.getContext().getResources().getIdentifier(value, "id", view.getContext().getPackageName()));
        view.setTag(XMLSceneGlobalConstants.XML_SCENE_VIEW_ID_TAG_KEY, value);
    }

    @Override
    public void apply(Context context, XMLSceneViewBuilder result) {
    }

    @Override
    public void onPreBuildView(Context context, IXMLSceneConcreteViewBuilder parentBuilder, IXMLSceneConcreteViewBuilder viewBuilder) {
    }

    public String getValue() {
        return value;
    }
}
