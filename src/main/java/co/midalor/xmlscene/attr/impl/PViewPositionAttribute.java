/*
 * Positions a view through its margins. setupValue parses a braced pair into left and top
 * dimensions. After the view is built, apply gives it PCustomLayout params and sets leftMargin and
 * topMargin. Each margin is resolved against the parent builder's size, then converted to pixels
 * either by display density or by the shorter screen side over fixedScaleHeight, depending on the
 * global scale mode.
 */
package co.midalor.xmlscene.attr.impl;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.ViewGroup;

import co.midalor.xmlscene.attr.AttrUtil;
import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.attr.dimention.PDimension;
import co.midalor.xmlscene.util.XMLSceneUtils;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;
import co.midalor.xmlscene.view.impl.PCustomLayout;

/**
 * Attribute for defining view's position
 */
public class PViewPositionAttribute implements IXMLSceneAttribute {

    /**
     * Both stay null when the value is not a parsable pair. apply then still swaps in new layout
     * params but sets no margins.
     */
    private PDimension marginLeft;
    private PDimension marginTop;

    @Override
    public void setupValue(String value) {
        Pair<String, String> pair = AttrUtil.parseStringPairInBraces(value);
        if (pair != null) {
            marginLeft = AttrUtil.parseDimension(PDimension.DimensionType.WIDTH, pair.first);
            marginTop = AttrUtil.parseDimension(PDimension.DimensionType.HEIGHT, pair.second);
        }
    }

    @Override
    public void apply(BuildingResult buildingResult) {
        if (buildingResult == null || buildingResult.view == null)
            return;
        ViewGroup.MarginLayoutParams lp;
        final ViewGroup.LayoutParams viewLayoutParams = buildingResult.view.getLayoutParams();
        // The view's params are copied into a PCustomLayout.LayoutParams in every case. Margins
        // are kept when the params are MarginLayoutParams, and only width and height are kept
        // otherwise. Missing params become WRAP_CONTENT on both sides.
        if (viewLayoutParams instanceof ViewGroup.MarginLayoutParams) {
            lp = new PCustomLayout.LayoutParams((ViewGroup.MarginLayoutParams) viewLayoutParams);
        } else if (viewLayoutParams == null) {
            lp = new PCustomLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            lp = new PCustomLayout.LayoutParams(viewLayoutParams);
        }
        buildingResult.view.setLayoutParams(lp);
        // Both margins are needed, so if only one parsed, neither is applied.
        if (marginLeft == null || marginTop == null)
            return;

        float marginLeftReal = 0;
        float marginTopReal = 0;
        // Both bases default to 0 when there is no builder or no parent builder, and each is
        // passed to getValue to resolve its margin.
        if (buildingResult.builder != null) {
            final IXMLSceneConcreteViewBuilder parentBuilder = buildingResult.builder.getParentBuilder();
            if (parentBuilder != null) {
                marginLeftReal = parentBuilder.getWidth().value;
                marginTopReal = parentBuilder.getHeight().value;
            }
        }
        final DisplayMetrics dm = buildingResult.view.getContext().getResources().getDisplayMetrics();
        if (XMLSceneUtils.scaleMode == XMLSceneUtils.ScaleMode.DIPS) {
            final float density = dm.density;
            // If getValue returns 10 on a density 2.0 screen, the margin is 20 px. intValue
            // truncates any fraction.
            lp.leftMargin = Float.valueOf(marginLeft.getValue(marginLeftReal) * density)
                    .intValue();
            lp.topMargin = Float.valueOf(marginTop.getValue(marginTopReal) * density)
                    .intValue();
        } else {
            // Both margins share one factor taken from the shorter screen side, so on a 1080x1920
            // portrait screen each margin is multiplied by 1080 / fixedScaleHeight.
            if (dm.heightPixels > dm.widthPixels) {
                lp.leftMargin = (int) (marginLeft.getValue(marginLeftReal) * ((float) (dm.widthPixels) / XMLSceneUtils.fixedScaleHeight));
                lp.topMargin = (int) (marginTop.getValue(marginTopReal) * ((float) (dm.widthPixels) / XMLSceneUtils.fixedScaleHeight));
            } else {
                lp.leftMargin = (int) (marginLeft.getValue(marginLeftReal) * ((float) (dm.heightPixels) / XMLSceneUtils.fixedScaleHeight));
                lp.topMargin = (int) (marginTop.getValue(marginTopReal) * ((float) (dm.heightPixels) / XMLSceneUtils.fixedScaleHeight));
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
}
