package com.valrabex.cssengine.attribute;

/**
 * How a background image is tiled.
 */
public final class CSSBackgroundRepeat {
	/**
	 * Nested in a final class, so code refers to it as CSSBackgroundRepeat.TileMode.
	 */
	public static enum TileMode {Repeat, Fill, RepeatX, RepeatY, NoRepeat}
}
