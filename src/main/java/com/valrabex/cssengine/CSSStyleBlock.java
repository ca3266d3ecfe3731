package com.valrabex.cssengine;

import com.valrabex.cssengine.attribute.CSSBackground;
import com.valrabex.cssengine.attribute.CSSBackgroundModifier;
import com.valrabex.cssengine.style.CSSStyle;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Attributes of one CSS block, keyed by concrete class, so a later attribute of the same class
 * replaces an earlier one.
 */
public class CSSStyleBlock {
	private CSSBackground background;
	public final Map<Class<? extends ICSSAttribute>, ICSSAttribute> attributes = new HashMap<Class<? extends ICSSAttribute>, ICSSAttribute>();
	
	/**
	 * Copies src's fields onto dst only where dst leaves them unset. This lets a later background
	 * keep the parts an earlier one had.
	 */
	private static void setupBackgroundAttribute(CSSBackground dst, CSSBackground src){
		if(dst == null || src == null){
			return;
		}
		if(dst.getColor() == CSSBackground.COLOR_DEFAULT_VALUE){
			dst.setColor(src.getColor());
		}
		if(dst.getPath() == null){
			dst.setPath(src.getPath());
		}
		if(dst.getHeight() == null){
			dst.setHeight(src.getHeight());
		}
		if(dst.getPositionX() == null){
			dst.setPositionX(src.getPositionX());
		}
		if(dst.getPositionY() == null){
			dst.setPositionY(src.getPositionY());
		}
		if(dst.getTileMode() == CSSBackground.TILE_MODE_DEFAULT_VALUE){
			dst.setTileMode(src.getTileMode());
		}
		if(dst.getWidth() == null){
			dst.setWidth(src.getWidth());
		}
	}
	
	/**
	 * Keyed by class name, so each modifier type is kept only once, with the last one winning.
	 */
	private final Map<String, CSSBackgroundModifier> backgroundModifiers = new HashMap<String, CSSBackgroundModifier>(4, 1.0f);

	public void addAttributesFromBlock(CSSStyleBlock srcCSSStyleBlock){
		Collection<ICSSAttribute> attrs = srcCSSStyleBlock.attributes.values();
		if(attrs.size() == 0){
			return;
		}
		for(ICSSAttribute attr : attrs){
			addAttribute(attr);
		}
	}
	
	public void addAttribute(ICSSAttribute attr){
		if(attr == null){
			return;
		}
		// The match is on the exact class, so subclasses of CSSBackground are not merged this way.
		// The old values are folded into a copy of the new object, which replaces the stored one;
		// the new object itself is shared by every selector of its rule.
		if(CSSBackground.class.equals(attr.getClass())){
			attr = ((CSSBackground) attr).clone();
			setupBackgroundAttribute((CSSBackground) attr, background);
			background = (CSSBackground) attr;
		}
		if(attr instanceof CSSBackgroundModifier){
			backgroundModifiers.put(attr.getClass().getName(), (CSSBackgroundModifier) attr);
		}
		attributes.put(attr.getClass(), attr);
	}
	
	public void setupBackground(){
		for(CSSBackgroundModifier backgroundModifier : backgroundModifiers.values()){
			backgroundModifier.setupToBackground(background);
		}
	}
	
	/**
	 * Modifiers write into the shared background instead of being added to the style. All other
	 * attributes are registered under the given state.
	 */
	public void apply(String state, CSSStyle style) {
		for(ICSSAttribute attr : attributes.values()){
			if(attr instanceof CSSBackgroundModifier){
				((CSSBackgroundModifier)attr).setupToBackground(background);
			}else{
				style.addAttribute(state, attr);
			}
		}
	}
	
	/**
	 * Throws NullPointerException when no attribute of that class is present. Check
	 * containsAttribute first.
	 */
	public String getAttributeValueByAttributeClass(Class<? extends ICSSAttribute> clazz) {
		String value = attributes.get(clazz).getValue();
		return value != null ? value : "";
	}
	
	public ICSSAttribute getAttributeByClass(Class<? extends ICSSAttribute> clazz) {
		return attributes.get(clazz);
	}
	
	public boolean containsAttribute(Class<? extends ICSSAttribute> clazz) {
		return attributes.containsKey(clazz);
	}
	
	public Collection<ICSSAttribute> getAttributes() {
		return attributes.values();
	}
}
