package co.midalor.xmlscene.attr.impl;

/**
 * Border image of a border view, drawn as its background.
 */
public class PBorderImageAttribute extends PBackgroundImageAttribute {
}
