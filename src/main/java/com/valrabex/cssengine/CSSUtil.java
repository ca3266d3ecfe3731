/*
 * Builds and caches the CSSStyle for a view, and sets view backgrounds across Android API levels.
 * A view's style is derived from its tag. A space-separated list of selector names is turned once
 * into a CSSViewStyle, cached under the engine's tag key, refreshed against the engine's rules,
 * and written into a new CSSStyle. A width of 100% is added to the default state when no width
 * rule is present. Styles are cached on CSSLayout params or on CSSLayout views so that later calls
 * reuse them.
 */
package com.valrabex.cssengine;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

import com.valrabex.cssengine.attribute.CSSWidth;
import com.valrabex.cssengine.style.CSSStyle;
import com.valrabex.cssengine.style.States;
import com.valrabex.cssengine.view.CSSLayout;

import java.util.HashSet;
import java.util.Set;

public final class CSSUtil {
	
	public static final String SPACE_STR = " ";

	@SuppressLint("NewApi")
	public final static void setViewBackground(View view, Drawable bgDrawable){
		if(view == null){
			return;
		}
		// setBackground exists only from API 16, so older devices use setBackgroundDrawable, and
		// the lint warning is suppressed.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
			view.setBackgroundDrawable(bgDrawable);
		}else{
			view.setBackground(bgDrawable);
		}
	}
	
	public final static CSSStyle getStyleForView(CSSEngine engine, View view){
		if(view == null || engine == null){
			// A missing view or engine yields an empty style rather than null, so callers can
			// apply it without checks.
			return new CSSStyle();
		}
		
		CSSStyle res = null;
		// Children of a CSSLayout keep their style in their layout params, and the layout itself
		// keeps it on the view. Other views get a new style on every call.
		if(view.getLayoutParams() instanceof CSSLayout.LayoutParams){
			res = ((CSSLayout.LayoutParams)view.getLayoutParams()).getStyle();
			if(res == null){
				res = createCssStyleForView(engine, view);
				((CSSLayout.LayoutParams)view.getLayoutParams()).setStyle(res);
			}
		}else if(view instanceof CSSLayout){
			CSSLayout l = (CSSLayout) view;
			res = l.getCssStyle();
			if(res == null){
				res = createCssStyleForView(engine, view);
				l.setCssStyle(res);
			}
		}else{
			res = createCssStyleForView(engine, view);
		}
		return res;
	}

	public final static CSSStyle createCssStyleForView(CSSEngine engine,
			View view) {
		CSSStyle style = new CSSStyle();
		CSSViewStyle viewStyle = getViewStyle(engine, view);
		if (viewStyle != null) {
			// update pulls the engine's current rules into the cached qualifiers before they are
			// copied into the style.
			viewStyle.update();
			viewStyle.fillStyle(style);
		}
		
		setupDefaultAttributes(style);
		return style;
	}

	private static void setupDefaultAttributes(CSSStyle style) {
		Set<ICSSAttribute> defaultAttributes = style.stateAttributes.get(States.Default.stateName);
		// The default-state set is created when no rule defined any default attribute, so the
		// width can always be added.
		if(defaultAttributes == null){
			defaultAttributes = new HashSet<ICSSAttribute>(1);
			style.stateAttributes.put(States.Default.stateName, defaultAttributes);
		}
		
		if(!containsWidthAttribute(defaultAttributes)){
			final CSSWidth defaultWidth = new CSSWidth();
			defaultWidth.setupValue("100%");
			defaultAttributes.add(defaultWidth);
		}
	}

	private static boolean containsWidthAttribute(Set<ICSSAttribute> defaultAttributes) {
		if(defaultAttributes == null){
			return false;
		}
		for(ICSSAttribute attr : defaultAttributes){
			if(attr instanceof CSSWidth){
				return true;
			}
		}
		return false;
	}

	private final static CSSViewStyle getViewStyle(CSSEngine engine, View view){
		if(view == null){
			return null;
		}
		// The dedicated key is checked first, so the built CSSViewStyle takes precedence over the
		// plain tag, which keeps the original string of names.
		Object tag = view.getTag(CSSEngine.CSS_ENGINE_VIEW_TAG_KEY);
		if(tag == null){
			tag = view.getTag();
		}
		if(tag == null){
			return null;
		}
		if(tag instanceof CSSViewStyle){
			return (CSSViewStyle) tag;
		}
		if(tag instanceof String){
			// The tag is split on single spaces, so 'Button .primary #ok' gives three names.
			// Doubled spaces give empty names, which addQualifier ignores.
			String[] names = ((String)tag).split(SPACE_STR);
			CSSViewStyle viewStyle = new CSSViewStyle(engine);
			for(String name : names){
				viewStyle.addQualifier(name);
			}
			view.setTag(CSSEngine.CSS_ENGINE_VIEW_TAG_KEY, viewStyle);
			return viewStyle;
		}
		
		// Tags of any other type give no view style, so the view gets only the default width.
		return null;
	}
}
