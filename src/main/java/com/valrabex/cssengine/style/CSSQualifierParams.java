package com.valrabex.cssengine.style;

/**
 * A selector split into its identifier and state: ".title:active" gives the CLASS identifier
 * "title" and the state "active". Without ':' the state is the default one.
 */
public class CSSQualifierParams {
    private static final String STATE_SEPARATOR = ":";

    public final CSSQualifierIdentifier identifier;
    public final String state;

    private CSSQualifierParams(CSSQualifierIdentifier identifier, String state) {
        this.identifier = identifier;
        this.state = state;
    }

    public static CSSQualifierParams parse(String selectorName) {
        String name = selectorName;
        String state = States.Default.stateName;
        // Splits at the first ':' only: "a:b:c" gives the name "a" and the state "b:c".
        int separatorIndex = selectorName.indexOf(STATE_SEPARATOR);
        if (separatorIndex >= 0) {
            name = selectorName.substring(0, separatorIndex);
            // The state is not checked against States, so any text after ':' is kept, and
            // ".title:" gives an empty state.
            state = selectorName.substring(separatorIndex + 1);
        }
        CSSSelector selector = CSSSelector.getQualifierType(name);
        return new CSSQualifierParams(new CSSQualifierIdentifier(selector.separateName(name), selector), state);
    }
}
