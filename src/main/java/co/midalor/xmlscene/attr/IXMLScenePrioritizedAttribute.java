package co.midalor.xmlscene.attr;

/**
 * Attribute that is applied before or after the others, by its priority.
 */
public interface IXMLScenePrioritizedAttribute extends IXMLSceneAttribute {

    /**
     * Read on every comparison while sorting, so it should return the same value each call.
     */
    AttributePriority getPriority();
}
