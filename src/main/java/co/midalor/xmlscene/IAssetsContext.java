package co.midalor.xmlscene;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;

import co.midalor.xmlscene.view.XMLSceneViewBuilder;

import java.io.InputStream;

/**
 * Source of the files, images, strings, fonts and parsed scenes that scene attributes refer to by
 * name. Every lookup returns null when nothing is found.
 */
public interface IAssetsContext {

    InputStream getFile(Context context, String path);

    /**
     * PBackgroundImageAttribute keeps the existing background when this returns null.
     */
    Bitmap getImage(Context context, String imagePath);

    CharSequence getString(Context context, CharSequence stringCode);

    Typeface getFont(Context context, String fontLocator, int style);

    /**
     * LayoutFactory returns this as is, so a null here reaches its callers.
     */
    XMLSceneViewBuilder getXmlScene(Context context, String path);
}
