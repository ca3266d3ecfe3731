package com.valrabex.cssengine.dimension;

/**
 * What a CSS layout hands to the attributes of a child while measuring it.
 */
public class CSSMeasureParams {
}
