/*
 * Serves parsed stylesheets by file name and parses each file only once, as long as parsing
 * succeeds. getCss finds or creates a RaveCssLoader for the name while holding the provider lock.
 * It then asks that loader, which reads the stream from the RaveAssetsContext, parses it with
 * CSSParser and keeps the qualifiers. reset drops every loader, so the next request parses the
 * file again.
 */
package co.midalor.sdk.ui.assets;

import android.content.Context;
import android.text.TextUtils;

import co.midalor.sdk.RaveAssetsContext;
import co.midalor.util.logger.RaveLog;

import com.valrabex.cssengine.CSSParser;
import com.valrabex.cssengine.style.Qualifier;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class RaveCssProvider {

    private final RaveAssetsContext mContext;

    /**
     * Keyed by the exact name passed to getCss, so "a.css" and "A.css" get separate loaders.
     */
    private final Map<String, RaveCssLoader> mCssCache;

    public RaveCssProvider(RaveAssetsContext context) {
        mContext = context;
        mCssCache = new HashMap<String, RaveCssLoader>();
    }

    public Collection<Qualifier> getCss(Context context, String fileName) {
        if (context == null || TextUtils.isEmpty(fileName)) {
            return null;
        }

        RaveCssLoader cssLoader;

        // The lock covers only the lookup and insert, so two threads asking for the same new name
        // share one loader.
        synchronized (this) {
            cssLoader = mCssCache.get(fileName);
            if (cssLoader == null) {
                cssLoader = new RaveCssLoader(mContext, fileName);
                mCssCache.put(fileName, cssLoader);
            }
        }

        // This call runs outside the provider lock. Different files can load in parallel, while
        // the loader's own lock makes callers of the same file wait in turn.
        return cssLoader.getCss(context);
    }

    public void reset() {
        synchronized (this) {
            mCssCache.clear();
        }
    }

    private static final class RaveCssLoader {
        private static final String TAG = "RaveCssProvider$RaveCssLoader";

        private final String mFileName;
        private final RaveAssetsContext mContext;

        /**
         * Stays null after a missing or unparsable file, so the next getCss call tries to load it
         * again instead of caching the failure.
         */
        private Collection<Qualifier> mQualifiers;

        public RaveCssLoader(RaveAssetsContext context, String fileName) {
            mContext = context;
            mFileName = fileName;
        }

        // this method must be synchronized to prevent asynchronous css loading
        public synchronized Collection<Qualifier> getCss(Context context) {
            if (context == null) {
                return null;
            }

            RaveLog.d(TAG, "getCss: request css for path: \"" + mFileName + "\"");

            if (mQualifiers == null) {
                RaveLog.d(TAG, "getCss: load css for path: \"" + mFileName + "\"");
                mQualifiers = loadCss(context);
            } else {
                RaveLog.d(TAG, "getCss: reuse cached css for path: \"" + mFileName + "\"");
            }

            RaveLog.d(TAG, "getCss: provide css for path: \"" + mFileName + "\"");

            return mQualifiers;
        }

        private Collection<Qualifier> loadCss(Context context) {
            final InputStream file = mContext.getFile(context, mFileName);

            if (file == null) {
                return null;
            }

            Collection<Qualifier> qualifiers = null;

            // The stream is closed on every path. A parse exception leaves qualifiers null, and
            // the caller returns that null.
            try {
                qualifiers = CSSParser.parseStream(file);
            } catch (Exception e) {
                // an unparsable stylesheet yields no qualifiers
            } finally {
                try {
                    file.close();
                } catch (IOException e) {
                    RaveLog.d(TAG, e.getMessage(), e);
                }
            }

            return qualifiers;
        }
    }

}
