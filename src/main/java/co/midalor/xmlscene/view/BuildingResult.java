package co.midalor.xmlscene.view;

import android.view.View;

import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.attr.impl.PIdAttribute;

import java.util.ArrayList;
import java.util.List;

/**
 * A built view with the concrete builder that made it and the results of its children.
 */
public class BuildingResult<V extends View> {

    /**
     * The builder may be null. That node is then skipped, but its children are still searched.
     */
    public final IXMLSceneConcreteViewBuilder<V> builder;
    public final V view;
    /**
     * This may be null or hold null entries, and the id search skips both.
     */
    public final List<BuildingResult> children;

    public BuildingResult(IXMLSceneConcreteViewBuilder<V> builder, V view, List<BuildingResult> children) {
        this.builder = builder;
        this.view = view;
        this.children = children;
    }

    /**
     * Collects, depth first, the builders of this result and its descendants that have an id
     * attribute with the given value. A builder may carry more than one id attribute (a widget's
     * own and the XML one); any of them matches.
     */
    public List<IXMLSceneConcreteViewBuilder> findBuildersById(String id) {
        List<IXMLSceneConcreteViewBuilder> builders = new ArrayList<IXMLSceneConcreteViewBuilder>();
        addBuildersById(id, builders);
        return builders;
    }

    private void addBuildersById(String id, List<IXMLSceneConcreteViewBuilder> builders) {
        if (builder != null) {
            for (IXMLSceneAttribute attribute : builder.getAttributes()) {
                // An id attribute whose value is null never matches.
                if (attribute instanceof PIdAttribute && id.equals(((PIdAttribute) attribute).getValue())) {
                    builders.add(builder);
                    // The builder is added at most once, even when several of its id attributes
                    // match.
                    break;
                }
            }
        }
        if (children != null) {
            for (BuildingResult child : children) {
                if (child != null) {
                    child.addBuildersById(id, builders);
                }
            }
        }
    }
}
