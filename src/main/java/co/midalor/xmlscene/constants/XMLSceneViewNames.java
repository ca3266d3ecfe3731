package co.midalor.xmlscene.constants;

/**
 * Element names of the plain Android views, named after their classes.
 */
public final class XMLSceneViewNames {

    /**
     * Each value is written exactly as the element name in scene XML and matches the class name.
     */
    public static final String ANDROID_VIEW = "View";
    public static final String ANDROID_SCROLL_VIEW = "ScrollView";
    public static final String ANDROID_HORIZONTAL_SCROLL_VIEW = "HorizontalScrollView";
    public static final String ANDROID_FRAME_LAYOUT = "FrameLayout";

    private XMLSceneViewNames() {
    }
}
