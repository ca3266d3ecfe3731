/*
 * Splits a frame value into a size part and a position part, then forwards every building phase to
 * them, size first and position second. A full-screen value produces only a size. Otherwise the
 * two halves of the pair parsed from braces go first to the position and second to the size. If
 * neither form parses, both parts stay null and each phase does nothing.
 */
package co.midalor.xmlscene.attr.impl;

import android.content.Context;
import android.util.Pair;

import co.midalor.xmlscene.attr.AttrUtil;
import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

public class PFrameAttribute implements IXMLSceneAttribute {

    private PSizeAttribute size;
    private PViewPositionAttribute point;

    @Override
    public void setupValue(String value) {
        // Fields are only overwritten, never cleared, so a later call that does not parse keeps
        // the earlier parts. A full-screen value after a braced one also keeps the old position.
        if (AttrUtil.isFullScreenValue(value)) {
            size = new PSizeAttribute();
            size.setupValue(value);
        } else {
            Pair<String, String> p = AttrUtil.parseStringPairInBraces(value);
            if (p != null) {
                size = new PSizeAttribute();
                size.setupValue(p.second);
                point = new PViewPositionAttribute();
                point.setupValue(p.first);
            }
        }
    }

    @Override
    public void apply(BuildingResult result) {
        if (size != null)
            size.apply(result);
        if (point != null)
            point.apply(result);
    }

    @Override
    public void apply(Context context, XMLSceneViewBuilder result) {
        if (size != null)
            size.apply(context, result);
        if (point != null)
            point.apply(context, result);
    }

    @Override
    public void onPreBuildView(Context context, IXMLSceneConcreteViewBuilder parentBuilder, IXMLSceneConcreteViewBuilder viewBuilder) {
        if (size != null)
            size.onPreBuildView(context, parentBuilder, viewBuilder);
        if (point != null)
            point.onPreBuildView(context, parentBuilder, viewBuilder);
    }
}
