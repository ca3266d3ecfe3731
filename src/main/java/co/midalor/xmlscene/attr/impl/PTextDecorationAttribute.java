/*
 * Parses a decoration name and, once the view is built, adds the matching paint flag to the view's
 * TextView or to the TextView an ITextViewContainer exposes. Each enum constant carries both its
 * attribute name and the flag change it makes, so apply only picks the TextView and delegates to
 * the constant.
 */
package co.midalor.xmlscene.attr.impl;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.widget.TextView;

import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.ITextViewContainer;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

/**
 * Attribute that applies a text decoration (underline or line-through) */
public class PTextDecorationAttribute implements IXMLSceneAttribute {

    /**
     * Null until a name matches, and with no match apply returns without touching the view.
     */
    private Decoration decoration = null;

    @Override
    public void setupValue(String value) {
        if (TextUtils.isEmpty(value)) {
            return;
        }

        // Comparison ignores case, so "UNDERLINE" selects Underline. Only one decoration is kept,
        // so a single value cannot ask for both.
        for (Decoration decoration : Decoration.values()) {
            if (decoration.DECORATION_NAME.equalsIgnoreCase(value))
                this.decoration = decoration;
        }
    }

    @Override
    public void apply(BuildingResult buildingResult) {
        if (buildingResult == null) {
            return;
        }

        TextView textView = null;
        if (buildingResult.view instanceof TextView) {
            textView = (TextView) buildingResult.view;
        } else if (buildingResult.view instanceof ITextViewContainer) {
            textView = ((ITextViewContainer) buildingResult.view).getTextView();
        }

        // Checked after locating the TextView, so a view that has no TextView is skipped even when
        // a decoration is set.
        if (decoration == null || textView == null) {
            return;
        }
        decoration.applyDecoration(textView);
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

    public enum Decoration {
        Underline("underline") {
            @Override
            protected void applyDecoration(TextView view) {
                int paintFlags = view.getPaintFlags();
                // OR-ing keeps the flags already set, so an existing strike-through survives and
                // applying the decoration twice changes nothing more.
                paintFlags |= Paint.UNDERLINE_TEXT_FLAG;
                view.setPaintFlags(paintFlags);
            }
        },
        LineThrough("line-through") {
            @Override
            protected void applyDecoration(TextView view) {
                int paintFlags = view.getPaintFlags();
                paintFlags |= Paint.STRIKE_THRU_TEXT_FLAG;
                view.setPaintFlags(paintFlags);

            }
        };

        /**
         * The name that setupValue compares attribute values against.
         */
        public final String DECORATION_NAME;

        private Decoration(String decorationName) {
            DECORATION_NAME = decorationName;
        }

        protected abstract void applyDecoration(TextView textView);
    }
}
