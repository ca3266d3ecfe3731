package co.midalor.xmlscene.attr;

import java.util.Comparator;

/**
 * Orders attributes by ascending priority; builders use it reversed, so Urgent attributes come
 * first.
 */
public class AttributeComparator implements Comparator<IXMLSceneAttribute> {

    @Override
    public int compare(IXMLSceneAttribute left, IXMLSceneAttribute right) {
        // Enum compareTo follows declaration order, so Low < Normal < High < Urgent; equal
        // priorities compare as 0.
        return getPriority(left).compareTo(getPriority(right));
    }

    private static AttributePriority getPriority(IXMLSceneAttribute attribute) {
        if (attribute instanceof IXMLScenePrioritizedAttribute) {
            return ((IXMLScenePrioritizedAttribute) attribute).getPriority();
        }
        return AttributePriority.Normal;
    }
}
