package co.midalor.xmlscene.attr.impl;

/**
 * Insets of a scene's content within its view: the view's padding.
 */
public class PViewControllerInsetsAttribute extends PPaddingAttribute {
}
