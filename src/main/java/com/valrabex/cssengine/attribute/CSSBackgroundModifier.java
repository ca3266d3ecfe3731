package com.valrabex.cssengine.attribute;

/**
 * An attribute that sets a part of the block's CSSBackground instead of styling the view itself.
 */
public interface CSSBackgroundModifier {
	/**
	 * Qualifier.fillStyle sets these up before the block's attributes reach the style.
	 */
	public void setupToBackground(CSSBackground background);
}
