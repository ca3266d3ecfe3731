/*
 * Collects the selectors named on one view, grouped as types, classes and a single id, each held
 * as its own Qualifier. update merges the engine's current rule for each identifier into those
 * qualifiers. fillStyle then writes them into a CSSStyle in type, class, id order, so the more
 * specific selectors are written last.
 */
package com.valrabex.cssengine;

import android.text.TextUtils;

import com.valrabex.cssengine.style.CSSQualifierIdentifier;
import com.valrabex.cssengine.style.CSSSelector;
import com.valrabex.cssengine.style.CSSStyle;
import com.valrabex.cssengine.style.Qualifier;

import java.util.LinkedHashMap;
import java.util.Map;

public class CSSViewStyle {
	private CSSEngine cssEngine;
	/**
	 * LinkedHashMaps keep the order in which names appeared in the tag, and that is the order
	 * their styles are filled.
	 */
	private final Map<CSSQualifierIdentifier, Qualifier> classQualifiers;
	private final Map<CSSQualifierIdentifier, Qualifier> typeQualifiers;
	private Qualifier id;
	
	
	
	public CSSViewStyle(CSSEngine cssEngine) {
		this.cssEngine = cssEngine;
		this.classQualifiers = new LinkedHashMap<CSSQualifierIdentifier, Qualifier>();
		this.typeQualifiers = new LinkedHashMap<CSSQualifierIdentifier, Qualifier>();
	}

	public void addQualifier(String qualifierName) {
		if(TextUtils.isEmpty(qualifierName)){
			return;
		}
		
		// The name is parsed here to decide whether it is a type, class or id selector.
		Qualifier q = new Qualifier(qualifierName);
		addQualifier(q);
	}
	
	private void addQualifier(Qualifier q) {
		switch(q.identifier.selector){
		case TYPE:
			addQualifier(typeQualifiers, q);
			break;
		case CLASS:
			addQualifier(classQualifiers, q);
			break;
		case ID:
			// Only one id qualifier is kept, and any later id name is merged into the first.
			if(this.id == null){
				this.id = q;
			}else{
				this.id.inherit(q);
			}
			break;
		// Selectors of any other kind are dropped.
		default:
			break;
		}
	}
	
	private void addQualifier(Map<CSSQualifierIdentifier, Qualifier> map, Qualifier q){
		if(q == null){
			return;
		}
		Qualifier presentQualifier = map.get(q.identifier);
		if(presentQualifier == null){
			// The qualifier is copied so that merges do not alter the one passed in.
			presentQualifier = new Qualifier(q);
			map.put(presentQualifier.identifier, presentQualifier);
		}else{
			presentQualifier.inherit(q);
		}
	}
	
	public void fillStyle(CSSStyle style) {
		if(style == null){
			return;
		}
		for(Qualifier q : typeQualifiers.values()){
			q.fillStyle(style);
		}
		
		for(Qualifier q : classQualifiers.values()){
			q.fillStyle(style);
		}
		
		if(this.id != null){
			this.id.fillStyle(style);
		}
	}

	public void update() {
		for(Qualifier q : typeQualifiers.values()){
			// This runs each time a style is created for the view, merging the engine's rule for
			// each identifier again.
			q.inherit(cssEngine.getQualifier(q.identifier));
		}
		
		for(Qualifier q : classQualifiers.values()){
			q.inherit(cssEngine.getQualifier(q.identifier));
		}
		
		if(this.id != null){
			this.id.inherit(cssEngine.getQualifier(this.id.identifier));
		}
	}
}
