/*
 * Builds XML scene view builders by file name and parses each file only once, as long as a result
 * is produced. getXmlScene finds or creates a per-name RaveXmlSceneLoader under the provider lock,
 * then calls it outside that lock. The loader streams the file from the RaveAssetsContext through
 * a SAX parser into an XMLSceneParseHandler and keeps the builder the handler yields. reset drops
 * all loaders so later requests parse again.
 */
package co.midalor.sdk.ui.assets;

import android.content.Context;
import android.text.TextUtils;

import co.midalor.sdk.RaveAssetsContext;
import co.midalor.util.logger.RaveLog;
import co.midalor.xmlscene.XMLSceneParseHandler;
import co.midalor.xmlscene.view.XMLSceneViewBuilder;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public final class RaveXmlSceneProvider {
    private final RaveAssetsContext mContext;

    private final Map<String, RaveXmlSceneLoader> mXMLCache;

    public RaveXmlSceneProvider(RaveAssetsContext context) {
        mContext = context;
        mXMLCache = new HashMap<String, RaveXmlSceneLoader>();
    }

    public XMLSceneViewBuilder getXmlScene(Context context, String fileName) {
        if (context == null || TextUtils.isEmpty(fileName)) {
            return null;
        }

        RaveXmlSceneLoader xmlScene;

        // Only the map access is locked, so a slow parse of one file never blocks requests for
        // other files.
        synchronized (this) {
            xmlScene = mXMLCache.get(fileName);
            if (xmlScene == null) {
                xmlScene = new RaveXmlSceneLoader(mContext, fileName);
                mXMLCache.put(fileName, xmlScene);
            }
        }

        return xmlScene.getXmlScene(context);
    }

    public void reset() {
        synchronized (this) {
            mXMLCache.clear();
        }
    }

    private static final class RaveXmlSceneLoader {
        private static final String TAG = "RaveXmlSceneProvider$RaveXmlSceneLoader";

        private final String mFileName;
        private final RaveAssetsContext mContext;

        /**
         * A null builder means nothing was loaded yet or the last attempt produced nothing; either
         * way the next call parses again.
         */
        private XMLSceneViewBuilder mBuilder;

        public RaveXmlSceneLoader(RaveAssetsContext context, String fileName) {
            mContext = context;
            mFileName = fileName;
        }

        // this method must be synchronized to prevent asynchronous xml scene
        // loading
        public synchronized XMLSceneViewBuilder getXmlScene(Context context) {
            if (context == null) {
                return null;
            }

            RaveLog.d(TAG, "getXmlScene: request xml scene for path: \"" + mFileName + "\"");

            if (mBuilder == null) {
                RaveLog.d(TAG, "getXmlScene: load xml scene for path: \"" + mFileName + "\"");
                mBuilder = loadXmlScene(context);
            } else {
                RaveLog.d(TAG, "getXmlScene: reuse cached xml scene for path: \"" + mFileName + "\"");
            }

            RaveLog.d(TAG, "getXmlScene: provide xml scene for path: \"" + mFileName + "\"");

            return mBuilder;
        }

        private XMLSceneViewBuilder loadXmlScene(Context context) {
            final InputStream inputStream = mContext.getFile(context, mFileName);

            if (inputStream == null) {
                return null;
            }

            // The handler gets the assets context, so it can reach other assets while parsing.
            final XMLSceneParseHandler handler = new XMLSceneParseHandler(mContext);

            try {
                final SAXParserFactory factory = SAXParserFactory.newInstance();
                final SAXParser parser = factory.newSAXParser();
                // SAX drives the handler callbacks over the whole stream; any parser or handler
                // exception is logged and loading continues.
                parser.parse(inputStream, handler);
            } catch (Exception e) {
                RaveLog.e(TAG, e.getMessage(), e);
            } finally {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    RaveLog.d(TAG, e.getMessage(), e);
                }
            }

            // The result is read even after a parse exception, so it is whatever the handler holds
            // at that point. It is read before release.
            final XMLSceneViewBuilder result = handler.getParseResult();
            handler.release();

            return result;
        }
    }
}
