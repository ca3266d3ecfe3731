/*
 * Classifies a selector string by its leading character, '.' for CLASS, '#' for ID and TYPE
 * otherwise, and removes that prefix to get the bare name.
 */
package com.valrabex.cssengine.style;

import android.text.TextUtils;

public enum CSSSelector {
    TYPE(null),
    CLASS('.'),
    ID('#');
    
    private final Character startCharacter;

    private CSSSelector(Character c) {
        this.startCharacter = c;
    }

    /**
     * ".header" gives CLASS and "button" gives TYPE; TYPE's null start character never matches, so
     * TYPE only comes from the fallbacks.
     */
    public static final CSSSelector getQualifierType(String selectorName) {
        if (TextUtils.isEmpty(selectorName)) {
            return TYPE;
        }
        Character firstChar = Character.valueOf(selectorName.charAt(0));
        for (CSSSelector selectorType : values()) {
            if (firstChar.equals(selectorType.startCharacter)) {
                return selectorType;
            }
        }
        return TYPE;
    }

    /**
     * With ID, "#main" becomes "main"; TYPE, empty input or a different first character leave the
     * string unchanged.
     */
    public String separateName(String completeSelectorName) {
        if (this.startCharacter == null || TextUtils.isEmpty(completeSelectorName)) {
            return completeSelectorName;
        }
        if (this.startCharacter.equals(Character.valueOf(completeSelectorName.charAt(0)))) {
            return completeSelectorName.substring(1);
        }
        return completeSelectorName;
    }
}
