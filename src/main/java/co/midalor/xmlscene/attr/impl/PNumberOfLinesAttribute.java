/*
 * Limits how many lines a built text view shows, using the count parsed from the attribute value.
 */
package co.midalor.xmlscene.attr.impl;

import android.content.Context;
import android.text.InputType;
import android.widget.TextView;

import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

public class PNumberOfLinesAttribute implements IXMLSceneAttribute {

    public static final String DEFAULT = "1";

    private Integer lines;

    @Override
    public void setupValue(String value) {
        // Negative or non-numeric values become null, which makes apply return without touching
        // the view.
        try {
            lines = Integer.parseInt(value);
            if (lines < 0) {
                lines = null;
            }
        } catch (NumberFormatException ex) {
            lines = null;
        }
    }

    @Override
    public void apply(BuildingResult result) {
        if (lines == null) {
            return;
        }
        // Only TextView and its subclasses are handled.
        if (result == null || !(result.view instanceof TextView)) {
            return;
        }
        TextView tv = (TextView) result.view;
        // Above one, the line count is capped and multi-line text input flags are OR'd into the
        // existing input type so that other flags survive. Exactly one selects single-line mode.
        // Zero removes the limit through Integer.MAX_VALUE and adds the same multi-line flags.
        if (lines > 1) {
            tv.setMaxLines(lines);
            tv.setInputType(tv.getInputType() | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        } else if (lines == 1) {
            tv.setSingleLine();
        } else if (lines == 0) {
            tv.setMaxLines(Integer.MAX_VALUE);
            tv.setInputType(tv.getInputType() | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        }
    }

    @Override
    public void apply(Context context, XMLSceneViewBuilder result) {
    }

    @Override
    public void onPreBuildView(Context context, IXMLSceneConcreteViewBuilder parentBuilder, IXMLSceneConcreteViewBuilder viewBuilder) {
    }
}
