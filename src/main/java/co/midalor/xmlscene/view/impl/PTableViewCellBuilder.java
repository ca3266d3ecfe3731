package co.midalor.xmlscene.view.impl;

/**
 * Container of one table row.
 */
public class PTableViewCellBuilder extends PRelativeLayoutBuilder {
}
