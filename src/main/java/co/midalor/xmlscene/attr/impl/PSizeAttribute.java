/*
 * Sizes a view in three steps. setupValue parses either "full" or a braced width/height pair and
 * flags the sides that should fill the screen. onPreBuildView turns this into concrete dimensions,
 * scaling full sides by the shorter screen side, and writes them to the parent view builder. apply
 * later reads the builder's width and height, converts them to pixels and stores them in the
 * view's layout params.
 */
package co.midalor.xmlscene.attr.impl;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.ViewGroup;

import co.midalor.xmlscene.attr.AttrUtil;
import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.attr.dimention.PDimension;
import co.midalor.xmlscene.attr.dimention.PSizeDimension;
import co.midalor.xmlscene.util.XMLSceneUtils;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;
import co.midalor.xmlscene.view.impl.PCustomLayout;

public class PSizeAttribute implements IXMLSceneAttribute {
    /**
     * Both sides default to WRAP_CONTENT, which stays in effect when the value is neither "full"
     * nor a parsable pair.
     */
    PSizeDimension width = new PSizeDimension(PDimension.DimensionType.WIDTH, ViewGroup.LayoutParams.WRAP_CONTENT);
    PSizeDimension height = new PSizeDimension(PDimension.DimensionType.HEIGHT, ViewGroup.LayoutParams.WRAP_CONTENT);

    private boolean fullX = false;
    private boolean fullY = false;

    @Override
    public void setupValue(String value) {

        // Only the flags change here, and width and height keep their current dimensions until
        // onPreBuildView replaces them.
        if (AttrUtil.isFullScreenValue(value)) { // if "full" value, enable for whole screen
            fullX = true;
            fullY = true;
        } else {
            Pair<String, String> pair = AttrUtil.parseStringPairInBraces(value);
            if (pair != null) {

                // A "full" side still goes through parseDimension below. The flag makes
                // onPreBuildView replace that result with the screen size.
                if(pair.first.equalsIgnoreCase("full")){
                    fullX = true;
                }
                if(pair.second.equalsIgnoreCase("full")){
                    fullY = true;
                }

                width = new PSizeDimension(AttrUtil.parseDimension(PDimension.DimensionType.WIDTH,pair.first));
                height = new PSizeDimension(AttrUtil.parseDimension(PDimension.DimensionType.HEIGHT,pair.second));
            }
        }
    }

    @Override
    public void apply(BuildingResult buildingResult) {
        if (buildingResult != null && buildingResult.builder != null && buildingResult.view != null) {
            final IXMLSceneConcreteViewBuilder builder = buildingResult.builder;

            // Reads the builder's sizes, not this attribute's fields, so the result depends on
            // what was stored in the builder before this call.
            final PDimension width = builder.getWidth();
            final PDimension height = builder.getHeight();

            // getDipValue yields a float and intValue truncates it, so 99.7 becomes 99.
            final int widthNum = Float.valueOf(width.getDipValue(buildingResult.view.getContext()))
                    .intValue();
            final int heightNum = Float.valueOf(height.getDipValue(buildingResult.view.getContext()))
                    .intValue();

            ViewGroup.LayoutParams lp = buildingResult.view.getLayoutParams();
            if (lp == null) {
                // view has no LayoutParams yet, so give it new ones
                PCustomLayout.LayoutParams viewParams = new PCustomLayout.LayoutParams(widthNum, heightNum);
                buildingResult.view.setLayoutParams(viewParams);
            } else {
                // Existing params are edited in place, which keeps their type and their other
                // fields.
                lp.width = widthNum;
                lp.height = heightNum;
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
        final DisplayMetrics dm = context.getResources().getDisplayMetrics();

        PSizeDimension width = this.width;
        PSizeDimension height = this.height;
        float scale;
        // Uses the shorter screen side, so a 1080x1920 screen gives scale = 1080 /
        // fixedScaleHeight whether it is in portrait or landscape.
        if (dm.heightPixels > dm.widthPixels) {
            scale = ((float)(dm.widthPixels)) / XMLSceneUtils.fixedScaleHeight;
        } else {
            scale = ((float)(dm.heightPixels)) / XMLSceneUtils.fixedScaleHeight;
        }

        if (fullX) {
            // Dividing by scale expresses the screen in scaled units. On the 1080x1920 portrait
            // example the width becomes fixedScaleHeight and the height becomes 1920 ×
            // fixedScaleHeight / 1080, truncated.
            width = new PSizeDimension(PDimension.DimensionType.WIDTH, (int)(((float)dm.widthPixels) / scale));
            // Stored back so later calls keep the full-screen size. Sides resolved from the
            // builder are not stored.
            this.width = width;

        } else if (builder != null) {
            final float dim = builder.getWidth().value;
            // A zero or negative builder width skips resolution and keeps this attribute's own
            // width.
            if (dim > 0)
                width = new PSizeDimension(PDimension.DimensionType.WIDTH, this.width.getValue(dim));
        }

        if (fullY) {
            height = new PSizeDimension(PDimension.DimensionType.HEIGHT, (int)(((float) dm.heightPixels) / scale));
            this.height = height;
        } else if (builder != null) {
            final float dim = builder.getHeight().value;
            if (dim > 0)
                height = new PSizeDimension(PDimension.DimensionType.HEIGHT, this.height.getValue(dim));
        }

        // The sizes go to the parent view builder, and nothing is written when it is null.
        setupNewSizeForView(parentViewBuilder, width, height);
    }

    private static void setupNewSizeForView(IXMLSceneConcreteViewBuilder targetBuilder,
                                            PSizeDimension newWidth, PSizeDimension newHeight) {
        if (targetBuilder == null) {
            return;
        }
        targetBuilder.setWidth(newWidth);
        targetBuilder.setHeight(newHeight);
    }
}
