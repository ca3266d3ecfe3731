/*
 * Scene attribute that outlines the built view by replacing its background with a transparent
 * GradientDrawable that has a gray stroke. setupValue matches the value against the style names,
 * ignoring case. Line and Bezel draw the same square outline, RoundedRect adds rounded corners,
 * and None, the default, leaves the view untouched.
 */
package co.midalor.xmlscene.attr.impl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

import co.midalor.xmlscene.attr.AttrUtil;
import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

/**
 * Border of a text field: "None", "Line", "Bezel" or "RoundedRect" (any case). The border is a
 * 1 dp gray outline, with rounded corners for RoundedRect; None leaves the background as it is.
 */
public class PBorderStyleAttribute implements IXMLSceneAttribute {

    private static final float CORNER_RADIUS_DP = 5.0f;

    private enum BorderStyle {
        None, Line, Bezel, RoundedRect
    }

    /**
     * Starts as None, so an unknown or null value gives no border.
     */
    private BorderStyle borderStyle = BorderStyle.None;

    @Override
    public void setupValue(String value) {
        for (BorderStyle style : BorderStyle.values()) {
            if (style.name().equalsIgnoreCase(value)) {
                borderStyle = style;
            }
        }
    }

    @Override
    public void apply(BuildingResult buildingResult) {
        if (borderStyle == BorderStyle.None || buildingResult == null || buildingResult.view == null) {
            return;
        }
        float density = buildingResult.view.getResources().getDisplayMetrics().density;
        GradientDrawable border = new GradientDrawable();
        // The fill is transparent, since the drawable replaces the whole background and only the
        // outline should show.
        border.setColor(Color.TRANSPARENT);
        // The stroke is one dp rounded to whole pixels and never thinner than 1 px: 3 px at
        // density 2.625, and 1 px at density 0.75.
        border.setStroke(Math.max(1, Math.round(density)), Color.GRAY);
        if (borderStyle == BorderStyle.RoundedRect) {
            // The radius is 5 dp in pixels, for example 13.125 px at density 2.625.
            border.setCornerRadius(CORNER_RADIUS_DP * density);
        }
        AttrUtil.setViewBackground(buildingResult.view, border);
    }

    @Override
    public void apply(Context context, XMLSceneViewBuilder fileViewBuilder) {
        // do nothing
    }

    @Override
    public void onPreBuildView(Context context, IXMLSceneConcreteViewBuilder parentBuilder,
                               IXMLSceneConcreteViewBuilder viewBuilder) {
        // do nothing
    }
}
