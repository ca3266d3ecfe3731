package co.midalor.xmlscene.view.impl;

/**
 * Root container of a scene.
 */
public class PSceneViewBuilder extends PRelativeLayoutBuilder {
}
