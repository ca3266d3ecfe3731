/*
 * Reads a boolean during setup and acts only in the builder phase, before any view exists, by
 * renaming the view the builder will create.
 */
package co.midalor.xmlscene.attr.impl;

import android.content.Context;

import co.midalor.xmlscene.attr.AttrUtil;
import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

/**
 * When enabled, the attribute makes the builder create a DirectionalViewPager.
 */
public class PPagingEnabledAttribute implements IXMLSceneAttribute {

    private Boolean pagingEnabled;

    @Override
    public void setupValue(String value) {
        pagingEnabled = AttrUtil.parseBoolean(value);
    }

    @Override
    public void apply(BuildingResult result) {
    }

    @Override
    public void apply(Context context, XMLSceneViewBuilder result) {
        // A null parse result or false leaves the builder's view name as it was; this attribute
        // never switches a pager back.
        if (pagingEnabled == null) {
            return;
        }

        if (pagingEnabled) {
            result.setViewName("DirectionalViewPager");
        }
    }

    @Override
    public void onPreBuildView(Context context, IXMLSceneConcreteViewBuilder parentBuilder, IXMLSceneConcreteViewBuilder viewBuilder) {
    }
}
