package co.midalor.xmlscene.view.impl;

/**
 * Container of a table section header.
 */
public class PTableViewHeaderBuilder extends PRelativeLayoutBuilder {
}
