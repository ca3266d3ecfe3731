/*
 * Holds one set of parsed CSS rules keyed by selector identifier and applies them to Android
 * views. Rules come from text, streams, files or the shared assets context. Each loaded Qualifier
 * is copied the first time its identifier is seen, and later ones with the same identifier are
 * merged into it via inherit, so loading order matters. applyToHierarchy walks a view tree
 * depth-first, pointing CSSLayout containers at this engine and styling each view through CSSUtil.
 * Scale settings and the assets wrapper are static and shared by every engine.
 */
package com.valrabex.cssengine;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.valrabex.cssengine.style.CSSQualifierIdentifier;
import com.valrabex.cssengine.style.CSSStyle;
import com.valrabex.cssengine.style.Qualifier;
import com.valrabex.cssengine.view.CSSLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;

public class CSSEngine {
	public static enum ScaleMode {
		DIPS, FIXED;
	}
	
	/**
	 * Key under which CSSUtil caches each view's CSSViewStyle with View.setTag, separate from the
	 * plain tag that holds the class names.
	 */
	public static final int CSS_ENGINE_VIEW_TAG_KEY = 2143637929;
	
	public static int fixedScaleHeight = 0;
	public static float textScaleHeight = 0.64f;
	
	private static final CSSAssetsContextDefaultWrapper assetsContextWrapper = new CSSAssetsContextDefaultWrapper();
	private static final Object syncObject = new Object();
	
	public static ScaleMode scaleMode = ScaleMode.FIXED;
	
	public static CSSAssetsContext assetsContext(){
		return assetsContextWrapper;
	}
	public static void setAssetsContext(CSSAssetsContext assetsContext){
		assetsContextWrapper.setAssetsContext(assetsContext);
	}
	
	private HashMap<CSSQualifierIdentifier, Qualifier> qualifiers = new HashMap<CSSQualifierIdentifier, Qualifier>();
	
	public void loadText(String textCSS){
		addQualifiers(CSSParser.parseText(textCSS));
	}
	
	public void loadFromAssetsContext(Context context, String assesPath){
		addQualifiers(assetsContextWrapper.getCss(context, assesPath));
	}
	
	public void loadStream(InputStream in){
		addQualifiers(CSSParser.parseStream(in));
	}
	
	/**
	 * Missing or unreadable files are only printed, and the engine keeps the rules it already has.
	 */
	public void loadFile(File file){
		try {
			addQualifiers(CSSParser.parseFile(file));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	public void addQualifiers(Collection<Qualifier> qualifiers){
		if(qualifiers == null){
			return;
		}
		if(qualifiers.size() == 0){
			return;
		}
		for(Qualifier q : qualifiers){
			addQualifier(q);
		}
	}
	
	public void addQualifier(Qualifier q){
		if(q == null){
			return;
		}
		Qualifier presentQualifier = qualifiers.get(q.identifier);
		if(presentQualifier == null){
			// The incoming qualifier is copied before it is stored, so later merges into the
			// stored one leave the caller's object unchanged.
			presentQualifier = new Qualifier(q);
			qualifiers.put(presentQualifier.identifier, presentQualifier);
		}else{
			presentQualifier.inherit(q);
		}
	}
	
	public void applyToHierarchy(View v){
		if(v == null){
			return;
		}
		// The layout gets the engine before it is styled itself, and parents are styled before
		// their children.
		if(v instanceof CSSLayout){
			((CSSLayout)v).setEngine(this);
		}
		applyToView(v);
		if(v instanceof ViewGroup){
			ViewGroup group = (ViewGroup) v;
			for(int i = 0; i < group.getChildCount(); i++){
				applyToHierarchy(group.getChildAt(i));
			}
		}
	}
	
	public void applyToView(View v){
		if(v == null){
			return;
		}
		// Returns the style already cached on the view's layout params or on a CSSLayout when
		// there is one; otherwise it builds the style from the view's tag.
		CSSStyle style = CSSUtil.getStyleForView(this, v);
		style.apply(v);
	}
	
	/**
	 * Removes the rules but not the styles already cached on views.
	 */
	public void clear(){
		qualifiers.clear();
	}
	
	
	
	public Qualifier getQualifier(CSSQualifierIdentifier id) {
		return qualifiers.get(id);
	}
}
