package com.valrabex.cssengine.dimension;

/**
 * Unit of a CSS length: "%", "em", "px" (EXACT), or none given (UNKNOWN).
 */
public enum CSSDimensionType {
    /**
     * PERCENT and EM are relative to another length, while EXACT is already in pixels.
     */
    PERCENT,
    EM,
    EXACT,
    UNKNOWN
}
