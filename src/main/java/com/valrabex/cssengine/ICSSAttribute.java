package com.valrabex.cssengine;

import android.view.View;

import com.valrabex.cssengine.dimension.CSSMeasureParams;
import com.valrabex.cssengine.style.CSSStyle;

/**
 * One CSS property: parsed from its text value, then applied to views through a CSSStyle.
 */
public interface ICSSAttribute {
	public void setupValue(String value);
	
	public String getValue();
	
	public void applyTo(CSSStyle style, View view);
	
	public void adjustLayout(View view, CSSStyle style);
	
	public void adjustMeasure(View view, CSSMeasureParams params);
	
	/**
	 * Copies this attribute's value onto newAttr, an attribute of the same class already held by a
	 * style.
	 */
	public void override(ICSSAttribute newAttr);
	
	/**
	 * The copy must not share mutable values; CSSWidth, for example, clones its unitValue.
	 */
	public ICSSAttribute clone();
}
