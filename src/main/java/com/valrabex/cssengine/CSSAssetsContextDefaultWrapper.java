/*
 * Resolves stylesheets, bitmaps and typefaces by first asking an optional delegate set through
 * setAssetsContext. When the delegate is absent or returns null, it loads the asset itself from
 * the app's assets. Missing files are logged and other I/O errors are printed, so callers get null
 * rather than an exception. Fonts instead fall back to the platform default typeface with the
 * requested style.
 */
package com.valrabex.cssengine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.util.Log;

import com.valrabex.cssengine.style.Qualifier;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

class CSSAssetsContextDefaultWrapper implements CSSAssetsContext {
	private static final String TAG = "CSSAssetsContextDefaultWrapper"; //$NON-NLS-1$

	private CSSAssetsContext assetsContext;
	
	public void setAssetsContext(CSSAssetsContext assetsContext) {
		this.assetsContext = assetsContext;
	}
	
	@Override
	public Collection<Qualifier> getCss(Context context, String assetsPath) {
		Collection<Qualifier> qList = null;
		if(assetsContext != null){
			qList = assetsContext.getCss(context, assetsPath);
		}
		// A null from the delegate triggers the asset-based fallback, not only a missing delegate.
		if(qList == null){
			qList = getDefaultCss(context, assetsPath);
		}
		return qList;
	}

	protected Collection<Qualifier> getDefaultCss(Context context, String assetsPath) {
		Collection<Qualifier> qList = null;
		
		InputStream is = null;
		try {
			is = context.getAssets().open(assetsPath);
			qList = CSSParser.parseStream(is);
		} catch (FileNotFoundException e) {
			Log.w(TAG, "File Not Found - " + assetsPath); //$NON-NLS-1$
		} catch (IOException e) {
			e.printStackTrace();
		} finally{
			if(is != null){
				try {
					is.close();
				} catch (IOException e) {}
			}
		}
		return qList;
	}
	
	@Override
	public Bitmap getImage(Context context, String assetsImageName) {
		Bitmap image = null;
		if(assetsContext != null){
			image = assetsContext.getImage(context, assetsImageName);
		}
		if(image == null){
			image = getDefaultImage(context, assetsImageName);
		}
		return image;
	}

	protected Bitmap getDefaultImage(Context context, String assetsImageName) {
		Bitmap image = null;
		try {
			// decodeStream returns null for data it cannot decode, which callers see the same way
			// as a missing file.
			image = BitmapFactory.decodeStream(context.getAssets().open(assetsImageName));
		} catch (FileNotFoundException e) {
			Log.w(TAG, "File Not Found - " + assetsImageName); //$NON-NLS-1$
		} catch (IOException e) {
			e.printStackTrace();
		}
		return image;
	}

	@Override
	public Typeface getFont(Context context, String path, int style) {
		Typeface font = null;
		if(assetsContext != null){
			font = assetsContext.getFont(context, path, style);
		}
		if(font == null){
			// createFromAsset reports a bad path with a RuntimeException, which is swallowed so
			// the default typeface below is used.
			try{
				font = Typeface.createFromAsset(context.getAssets(), path);
			}catch(RuntimeException e){
				
			}
		}
		// Either way the font is re-created with the style flags, such as Typeface.BOLD. A null
		// base means the system default family.
		if(font == null){
			font = Typeface.create((Typeface) null, style);
		}else{
			font = Typeface.create(font, style);
		}
		return font;
	}
}
