/*
 * Scene attribute that sets a bitmap loaded from the scene's assets as the built view's
 * background. setupValue keeps the image name. The builder-phase apply captures the parsed scene's
 * assets context, and the view-phase apply looks up the bitmap and wraps it in a BitmapDrawable.
 * The builder phase must therefore run first, or nothing is drawn.
 */
package co.midalor.xmlscene.attr.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;

import co.midalor.xmlscene.IAssetsContext;
import co.midalor.xmlscene.attr.AttrUtil;
import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.view.BuildingResult;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

/**
 * Background image of the view, loaded by name through the assets context and stretched over the
 * view.
 */
public class PBackgroundImageAttribute implements IXMLSceneAttribute {

    private String imageUri;
    private IAssetsContext assetsContext;

    @Override
    public void setupValue(String value) {
        imageUri = value;
    }

    @Override
    public void apply(BuildingResult buildingResult) {
        // A missing image leaves the background as it is.
        if (buildingResult == null || buildingResult.view == null || assetsContext == null
                || TextUtils.isEmpty(imageUri)) {
            return;
        }
        Bitmap bitmap = assetsContext.getImage(buildingResult.view.getContext(), imageUri);
        if (bitmap != null) {
            // Passing the view's Resources gives the drawable the screen density, so the bitmap is
            // scaled like other resources.
            AttrUtil.setViewBackground(buildingResult.view,
                    new BitmapDrawable(buildingResult.view.getResources(), bitmap));
        }
    }

    @Override
    public void apply(Context context, XMLSceneViewBuilder fileViewBuilder) {
        // Kept in a field because the view-phase apply gets no assets context of its own.
        assetsContext = fileViewBuilder.getAssetsContext();
    }

    @Override
    public void onPreBuildView(Context context, IXMLSceneConcreteViewBuilder parentBuilder,
                               IXMLSceneConcreteViewBuilder viewBuilder) {
        // do nothing
    }
}
