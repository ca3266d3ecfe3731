package co.midalor.xmlscene.view.impl;

/**
 * Container of a navigation bar.
 */
public class PNavigationItemViewBuilder extends PRelativeLayoutBuilder {
}
