package com.valrabex.cssengine.attribute;

import com.valrabex.cssengine.ICSSAttribute;

/**
 * width: a CSSDimension of its own class, so a style keeps it apart from other dimensions.
 */
public class CSSWidth extends CSSDimension {

	@Override
	public CSSWidth clone() {
		CSSWidth attr = new CSSWidth();
		// Deep-copies unitValue, so changing the clone leaves this attribute unchanged.
		attr.unitValue = this.unitValue.clone();
		return attr;
	}

	@Override
	public void override(ICSSAttribute newAttr) {
		// An attribute of any other class is left untouched, and no error is raised.
		if (newAttr instanceof CSSWidth) {
			CSSWidth attr = (CSSWidth) newAttr;
			attr.unitValue = unitValue.clone();
		}
	}

}
