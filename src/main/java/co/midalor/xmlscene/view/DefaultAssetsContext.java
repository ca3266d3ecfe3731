/*
 * Resolves raw files, bitmaps, strings, typefaces and XML scenes for a given Context. Each lookup
 * first asks an optional external IAssetsContext and uses the built-in source only when that
 * returns null: the app's assets folder for files and fonts, and app or system string resources
 * for strings. Scene lookups have no built-in source, so they come back null unless an external
 * context is set. The external context is the only state and can be swapped at any time through
 * the setter.
 */
package co.midalor.xmlscene.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;

import co.midalor.xmlscene.IAssetsContext;

import java.io.IOException;
import java.io.InputStream;

public class DefaultAssetsContext implements IAssetsContext {
    
    private static final String TAG = DefaultAssetsContext.class.getSimpleName();
    
    //*****************************************************************************************************************
    // Members
    //*****************************************************************************************************************
    //

    private IAssetsContext externalAssetsContext;
    
    //*****************************************************************************************************************
    // Helper Methods
    //*****************************************************************************************************************
    //
    
    public void setExternalAssetsContext(IAssetsContext externalAssetsContext) {
        // Passing null turns delegation off, so every later lookup goes straight to the built-in
        // sources.
        this.externalAssetsContext = externalAssetsContext;
    }

    //*****************************************************************************************************************
    // <IAssetsContext> Implementation
    //*****************************************************************************************************************
    //
    
    @Override
    public InputStream getFile(Context context, String path) {
        InputStream file = null;
        
        // A non-null answer from the external context always wins, even if the same path also
        // exists in the app's assets.
        if (externalAssetsContext != null) {
            file = externalAssetsContext.getFile(context, path);
        }
        
        // Only a null from the external context, or having no external context at all, leads to
        // the asset lookup.
        if (file == null) {
            file = getDefaultFile(context, path);
        }
        
        return file;
    }
    
    /**
     * Opens the path relative to the app's assets folder through AssetManager. An IOException,
     * such as a missing file, is turned into a null return so callers never see the exception.
     */
    protected static InputStream getDefaultFile(Context context, String path) {
        InputStream input = null;
        
        try {
            input = context.getAssets().open(path);
        } catch (IOException e) {
            return null;
        }
        
        return input;
    }

    @Override
    public Bitmap getImage(Context context, String imagePath) {
        Bitmap image = null;
        
        if (externalAssetsContext != null) {
            image = externalAssetsContext.getImage(context, imagePath);
        }
        
        if (image == null) {
            image = getDefaultImage(context, imagePath);
        }
        
        return image;
    }

    /**
     * Reads the bytes through getFile rather than getDefaultFile, so the external context gets a
     * second chance to supply the raw file before the assets folder is tried.
     * BitmapFactory.decodeStream returns null when the data is not a decodable image.
     */
    protected Bitmap getDefaultImage(Context context, String imagePath) {
        InputStream stream = getFile(context, imagePath);
        
        return BitmapFactory.decodeStream(stream);
    }

    @Override
    public CharSequence getString(Context context, CharSequence stringCode) {
        CharSequence string = null;
        
        if (externalAssetsContext != null) {
            string = externalAssetsContext.getString(context, stringCode);
        }
        
        if (string == null) {
            string = getDefaultString(context, stringCode);
        }
        
        return string;
    }

    /**
     * Treats the code as the name of a string resource and returns its text. It returns null when
     * neither the app nor the system defines that name.
     */
    private static CharSequence getDefaultString(Context context, CharSequence stringCode) {
        
        Resources resources = context.getResources();
        int stringResIdentifier = getStringResourceIdentifier(stringCode, resources, context);
        
        if (stringResIdentifier != 0) {
            return resources.getString(stringResIdentifier);
        }
        
        return null;
    }

    /**
     * Resources.getIdentifier returns 0 when no resource of that name and type exists. For
     * example, a code of "cancel" that the app does not define is retried in the "android" package
     * and resolves to the platform's own cancel string.
     */
    private static int getStringResourceIdentifier(CharSequence stringCode, Resources resources, Context context) {
        int stringResIdentifier = resources.getIdentifier(stringCode.toString(), "string", context.getPackageName());
        
        if (stringResIdentifier == 0) {
            
            Resources systemResources = Resources.getSystem();
            if (systemResources != null) {
                stringResIdentifier = systemResources.getIdentifier(stringCode.toString(), "string", "android");
            }
        }
        
        return stringResIdentifier;
    }

    @Override
    public Typeface getFont(Context context, String fontLocator, int style) {
        Typeface typeface = null;
        
        if (externalAssetsContext != null) {
            typeface = externalAssetsContext.getFont(context, fontLocator, style);
        }
        
        if (typeface == null) {
            typeface = getDefaultFont(context, fontLocator, style);
        }
        
        return typeface;

    }

    /**
     * Typeface.createFromAsset throws a RuntimeException when the font asset cannot be loaded.
     * That case is caught and leaves typeface null, so the default family is used instead.
     */
    private static Typeface getDefaultFont(Context context, String fontLocator, int style) {
        Typeface typeface = null;
        try {
            typeface =  Typeface.createFromAsset(context.getAssets(),  fontLocator);
        } catch (RuntimeException runtimeExc) {
            // no such font in assets, fall back to the default typeface
        }
        
        // Typeface.create applies the requested style (for example Typeface.BOLD) to either the
        // loaded font or, when given null, the default typeface, so a non-null Typeface is
        // returned either way.
        if (typeface == null) {
            typeface = Typeface.create((Typeface)null, style);
        } else {
            typeface = Typeface.create(typeface, style);
        }
        
        return typeface;
    }

    @Override
    public XMLSceneViewBuilder getXmlScene(Context context, String pluginName) {
        // There is no built-in scene source, so without an external context this always returns
        // null.
        if (externalAssetsContext != null) {
            return externalAssetsContext.getXmlScene(context, pluginName);
        }
        
        return null;
    }
}
