package com.valrabex.cssengine.view;

import android.content.Context;
import android.view.ViewGroup;

import com.valrabex.cssengine.CSSEngine;
import com.valrabex.cssengine.style.CSSStyle;

/**
 * A ViewGroup whose own style and its children's styles are resolved once and kept, the children's
 * on their LayoutParams. Subclasses lay the children out.
 */
public abstract class CSSLayout extends ViewGroup {
	/**
	 * null until setEngine is called. Subclasses read it directly.
	 */
	protected CSSEngine engine;
	/**
	 * null until setCssStyle is called.
	 */
	private CSSStyle cssStyle;
	
	public CSSLayout(Context context) {
		super(context);
	}
	
	public void setEngine(CSSEngine engine) {
		this.engine = engine;
	}
	
	public CSSStyle getCssStyle() {
		return cssStyle;
	}
	
	public void setCssStyle(CSSStyle cssStyle) {
		this.cssStyle = cssStyle;
	}
	
	public static class LayoutParams extends ViewGroup.LayoutParams {
		/**
		 * null until setStyle is called. A child added with plain ViewGroup.LayoutParams carries
		 * no style.
		 */
		private CSSStyle style;
		
		public LayoutParams(int width, int height) {
			super(width, height);
		}
		
		public CSSStyle getStyle() {
			return style;
		}
		
		public void setStyle(CSSStyle style) {
			this.style = style;
		}
	}
}
