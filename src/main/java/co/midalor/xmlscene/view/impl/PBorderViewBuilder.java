package co.midalor.xmlscene.view.impl;

/**
 * Bordered container; its border comes from the borderImage attribute.
 */
public class PBorderViewBuilder extends PRelativeLayoutBuilder {
}
