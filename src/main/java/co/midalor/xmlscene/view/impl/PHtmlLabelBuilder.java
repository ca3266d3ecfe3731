package co.midalor.xmlscene.view.impl;

/**
 * Label for HTML text, which the scene formats itself; it takes any number of lines.
 */
public class PHtmlLabelBuilder extends PLabelViewBuilder {

    @Override
    protected String getDefaultNumberOfLinesValue() {
        // "0" removes the line limit; it does not mean zero lines.
        return "0";
    }
}
