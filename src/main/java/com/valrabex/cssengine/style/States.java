package com.valrabex.cssengine.style;

/**
 * The states a selector may name after ':'. Active is the pressed state.
 */
public enum States {
    /**
     * Default's name is the state a selector has when it carries no ':' part.
     */
    Default("default"),
    Active("active");

    public final String stateName;

    private States(String stateName) {
        this.stateName = stateName;
    }
}
