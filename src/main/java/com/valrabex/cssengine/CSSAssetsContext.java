package com.valrabex.cssengine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;

import com.valrabex.cssengine.style.Qualifier;

import java.util.Collection;

/**
 * Source of the stylesheets, images and fonts the engine loads by path. A null result means the
 * path is not handled.
 */
public interface CSSAssetsContext {
	/**
	 * Each Qualifier holds one selector of the stylesheet with its per-state blocks.
	 */
	public Collection<Qualifier> getCss(Context context, String path);
	
	public Bitmap getImage(Context context, String path);
	
	public Typeface getFont(Context context, String path, int style);
}
