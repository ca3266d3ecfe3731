package com.valrabex.cssengine;

import com.valrabex.cssengine.attribute.CSSBackground;
import com.valrabex.cssengine.attribute.CSSBackgroundPosition;
import com.valrabex.cssengine.attribute.CSSBackgroundSize;
import com.valrabex.cssengine.attribute.CSSFontFamily;
import com.valrabex.cssengine.attribute.CSSFontSize;
import com.valrabex.cssengine.attribute.CSSVisibilityAttribute;
import com.valrabex.cssengine.attribute.CSSWidth;

import java.util.HashMap;

/**
 * Maps CSS property names to the attribute classes that handle them.
 */
public final class CSSAttributeFactory {
	/**
	 * Filled only in the static block and never changed afterwards.
	 */
	private static final HashMap<String, Class<? extends ICSSAttribute>> attributes = new HashMap<String, Class<? extends ICSSAttribute>>();
	
	static {
		// The color and image parts share CSSBackground; CSSStyleBlock merges them in one block.
		attributes.put("background", CSSBackground.class);
		attributes.put("background-color", CSSBackground.class);
		attributes.put("background-image", CSSBackground.class);
		attributes.put("background-position", CSSBackgroundPosition.class);
		attributes.put("background-size", CSSBackgroundSize.class);
		attributes.put("font-family", CSSFontFamily.class);
		attributes.put("font-size", CSSFontSize.class);
		attributes.put("visibility", CSSVisibilityAttribute.class);
		attributes.put("width", CSSWidth.class);
	}
	
	/**
	 * Returns a new attribute for the property name, or null when the name is unknown.
	 */
	public static ICSSAttribute createAttribute(String cssName){
		// Keys must match exactly: "Width" or " width" returns null.
		Class<? extends ICSSAttribute> clazz = attributes.get(cssName);
		if(clazz == null){
			return null;
		}
		try {
			// Every call returns a fresh instance, so attributes never share state between blocks
			// or styles. The class needs a public no-argument constructor.
			return clazz.newInstance();
		} catch (InstantiationException e) {
			// A registered class that cannot be instantiated throws here. Returning null instead
			// would make it read as an unknown property.
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
}
