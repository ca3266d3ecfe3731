/*
 * Scene attribute that sets the built view's padding from four insets. setupValue strips
 * whitespace and braces, splits on commas and parses up to four floats in top, left, bottom, right
 * order. apply converts each inset from dp to whole pixels and reorders them into Android's left,
 * top, right, bottom. Subclasses can override getPaddedView to pad a view other than the built
 * one.
 */
package co.midalor.xmlscene.attr.impl;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import co.midalor.xmlscene.attr.AttrUtil;
import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.attr.dimention.PDimension;
import co.midalor.xmlscene.attr.dimention.PSizeDimension;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

/**
 * Padding given as insets "{top,left,bottom,right}", in the same order and units as edgeInsets and
 * scaled like sizes. Missing or non-numeric parts are 0.
 */
public class PPaddingAttribute implements IXMLSceneAttribute {

    private static final String INSETS_SEPARATOR = ",";

    private float[] insets;

    @Override
    public void setupValue(String value) {
        if (TextUtils.isEmpty(value)) {
            return;
        }
        // Example: " { 4, 8 ,x } " becomes "4,8,x", giving insets 4, 8, 0 and 0; parts after the
        // fourth are ignored.
        value = AttrUtil.removeBraces(value.replaceAll("\\s+", ""));
        if (TextUtils.isEmpty(value)) {
            return;
        }
        String[] parts = value.split(INSETS_SEPARATOR);
        // A new array is made on each parse, so parts that are left out stay 0; an empty value
        // returns before this and keeps the earlier insets.
        insets = new float[4];
        for (int i = 0; i < insets.length && i < parts.length; i++) {
            try {
                insets[i] = Float.parseFloat(parts[i]);
            } catch (NumberFormatException e) {
                insets[i] = 0;
            }
        }
    }

    @Override
    public void apply(BuildingResult buildingResult) {
        if (buildingResult == null || insets == null) {
            return;
        }
        View view = getPaddedView(buildingResult.view);
        if (view == null) {
            return;
        }
        Context context = view.getContext();
        // Example: insets {2,4,6,8} give a left of 4, top of 2, right of 8 and bottom of 6 before
        // conversion.
        view.setPadding(toPixels(context, insets[1]), toPixels(context, insets[0]),
                toPixels(context, insets[3]), toPixels(context, insets[2]));
    }

    /**
     * The view that takes the padding.
     */
    protected View getPaddedView(View view) {
        return view;
    }

    private static int toPixels(Context context, float value) {
        // The int cast drops the fractional pixels of the converted value, rounding toward zero.
        return (int) new PSizeDimension(PDimension.DimensionType.WIDTH, value).getDipValue(context);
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
