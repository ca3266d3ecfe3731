package co.midalor.xmlscene.view.impl;

/**
 * Button of a navigation bar: like the bar's title, a layout holding its text centered in it.
 */
public class PBarButtonItemBuilder extends PNavigationItemTitle {
}
