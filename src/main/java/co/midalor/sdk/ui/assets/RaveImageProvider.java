/*
 * Supplies PNG bitmaps by name. A shared LruCache is sized from the heap, and each name gets its
 * own loader. getImage finds or creates the RaveImageLoader under the provider lock, then calls it
 * outside that lock. The loader checks the shared cache, loads through the RaveAssetsContext on a
 * miss and stores the result. It also remembers a failed load so the missing file is not read
 * again.
 */
package co.midalor.sdk.ui.assets;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

import co.midalor.sdk.RaveAssetsContext;
import co.midalor.util.logger.RaveLog;

import java.util.HashMap;
import java.util.Map;

public class RaveImageProvider {

    private static final String TAG = RaveImageProvider.class.getSimpleName();
    private static final String PNG_EXTENSION = ".png";

    private final RaveAssetsContext mContext;

    private final LruCache<String, Bitmap> mBitmapCache; // global cache object
    private final Map<String, RaveImageLoader> mBitmapLoaders; // loaders for each image

    public RaveImageProvider(RaveAssetsContext context) {
        mContext = context;

        // Get memory class of this device, exceeding this amount will throw an
        // OutOfMemory exception.
        final int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // Example: a 256 MB heap gives 262144 KB / 24 = 10922 KB. A 64 MB heap gives 2730 KB,
        // which is raised to the 4096 KB floor.
        int cacheSize = memClass / 24;
        if (cacheSize < 4 * 1024) {
            cacheSize = 4 * 1024; // minimum: 4mb
        }

        RaveLog.d(TAG, "bitmap cache size = " + cacheSize);

        mBitmapCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
            }
        };

        // Keyed by the name as requested, before ".png" is added. So "logo" and "logo.png" get two
        // loaders that share the cache key "logo.png".
        mBitmapLoaders = new HashMap<String, RaveImageProvider.RaveImageLoader>();
    }

    public Bitmap getImage(Context context, String fileName) {
        if (context == null || TextUtils.isEmpty(fileName)) {
            return null;
        }

        RaveImageLoader imageLoader;

        synchronized (this) {
            imageLoader = mBitmapLoaders.get(fileName);
            if (imageLoader == null) {
                imageLoader = new RaveImageLoader(fileName);
                mBitmapLoaders.put(fileName, imageLoader);
            }
        }

        return imageLoader.getImage(context);
    }

    public void reset() {
        synchronized (this) {
            mBitmapLoaders.clear();
            // Clearing the loaders also discards every remembered missing-image flag, so failed
            // names are tried again.
            mBitmapCache.evictAll();
        }
    }

    private final class RaveImageLoader {
        private final String mFileName;

        // not provide null iteratively
        private boolean mImageIsMissed;

        public RaveImageLoader(String fileName) {
            // Example: "icon" becomes "icon.png", and "icon.png" is kept as is.
            if (!TextUtils.isEmpty(fileName) && !fileName.endsWith(PNG_EXTENSION)) {
                fileName += PNG_EXTENSION;
            }
            mFileName = fileName;
        }

        // this method must be synchronized to prevent asynchronous image
        // loading
        public synchronized Bitmap getImage(Context context) {
            if (context == null) {
                return null;
            }

            if (mImageIsMissed) {
                return null;
            }

            RaveLog.d(TAG, "getImage: request image for path: \"" + mFileName + "\"");

            // The LRU cache may have evicted the bitmap since the last call; in that case it is
            // loaded again here.
            Bitmap bitmap = mBitmapCache.get(mFileName);

            if (bitmap == null) {
                RaveLog.d(TAG, "getImage: load image for path: \"" + mFileName + "\"");

                bitmap = mContext.loadImage(context, mFileName);
                if (bitmap != null) {
                    mBitmapCache.put(mFileName, bitmap);
                } else {
                    mImageIsMissed = true;
                }
            } else {
                RaveLog.d(TAG, "getImage: reuse cached image for path: \"" + mFileName + "\"");
            }

            RaveLog.d(TAG, "getImage: provide image for path: \"" + mFileName + "\"");

            return bitmap;
        }
    }
}
