package co.midalor.xmlscene;

import android.content.Context;

import co.midalor.xmlscene.view.XMLSceneViewBuilder;

/**
 * Gives the view builder of a scene file, as parsed by the assets context.
 */
public class LayoutFactory {

    /**
     * @return the root builder of the file, or null when the file is missing
     */
    public XMLSceneViewBuilder createViewBuilder(Context context, String fileName, IAssetsContext assetsContext) {
        // Only delegates; any parsing or lookup is up to the assets context.
        return assetsContext.getXmlScene(context, fileName);
    }
}
