/*
 * Maps a separator-style value to one of two styles and, when the built view is a ListView, sets
 * its divider height to match: zero pixels for "none", one density-independent pixel for
 * "single-line". Only the building-result hook does any work, and the other two hooks are empty.
 */
package co.midalor.xmlscene.attr.impl;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.ListView;

import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

public class PSeparatorStyleAttribute implements IXMLSceneAttribute {

    /**
     * Stays None unless setupValue matches a style name, so a missing, empty or unknown value
     * leaves a ListView without dividers.
     */
    private Style style = Style.None;

    @Override
    public void setupValue(String value) {
        if (TextUtils.isEmpty(value)) {
            return;
        }

        // Matching ignores case, so "Single-Line" selects SingleLine. A value that matches nothing
        // leaves the previous style in place.
        for (Style style : Style.values()) {
            if (style.styleName.equalsIgnoreCase(value))
                this.style = style;
        }
    }

    @Override
    public void apply(BuildingResult buildingResult) {
        if (buildingResult == null || buildingResult.view == null) {
            return;
        }

        if (buildingResult.view instanceof ListView) {
            switch (style) {
                case None:
                    ((ListView) buildingResult.view).setDividerHeight(0);
                    break;

                case SingleLine:
                    // applyDimension multiplies 1 by the display density and the cast truncates,
                    // so density 2.0 gives 2 px and density 0.75 gives 0 px.
                    final int dipSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                            buildingResult.view.getContext().getResources().getDisplayMetrics());
                    ((ListView) buildingResult.view).setDividerHeight(dipSize);
                    break;
            }
        }
    }

    @Override
    public void apply(Context context, XMLSceneViewBuilder fileViewBuilder) {
        // do nothing
    }

    @Override
    public void onPreBuildView(Context context, IXMLSceneConcreteViewBuilder builder,
                               IXMLSceneConcreteViewBuilder parentViewBuilder) {
        // do nothing
    }

    private enum Style {
        None("none"),
        SingleLine("single-line");

        String styleName;

        private Style(String styleName) {
            this.styleName = styleName;
        }

    }
}
