/*
 * Maps a layout name, matched case-insensitively, to a factory that builds the layout strategy for
 * a data string. Center builds a plain centring strategy when the data is empty and a centring
 * linear strategy otherwise. Each other constant always builds its own strategy from the data.
 */
package co.midalor.xmlscene.view.layout;

public enum LayoutType {
    Linear("linear") {
        public IViewLayoutStrategy getLayoutStrategy(String data) {
            return new LinearViewLayoutStrategy(data);
        }
    },
    Center("center") {
        public IViewLayoutStrategy getLayoutStrategy(String data) {
            return (data.isEmpty()) ? new CenterViewLayoutStrategy() : new CenterLinearViewLayoutStrategy(data);
        }
    },
    Grid("grid") {
        public IViewLayoutStrategy getLayoutStrategy(String data) {
            return new GridViewLayoutStrategy(data);
        }
    },
    Relative("relative") {
        public IViewLayoutStrategy getLayoutStrategy(String data) {
            return new RelativeLayoutStrategy(data);
        }
    };

    public final String typeName;

    LayoutType(final String name) {
        this.typeName = name;
    }

    public abstract IViewLayoutStrategy getLayoutStrategy(final String data);

    /**
     * Returns null when no constant's name matches, so callers must check the result.
     */
    public static final LayoutType findTypeByName(final String name) {
        for (LayoutType type : LayoutType.values()) {
            if (type.typeName.equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }
}
