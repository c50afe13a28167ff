/*
 * Keeps a static string-keyed LRU bitmap cache sized from the heap limit, plus a static enabled
 * flag that stays false until enableCache runs.
 */
package org.fendarel.iroadx;

import android.graphics.Bitmap;
import android.util.LruCache;

abstract class BitmapCache {
    static boolean enabled;
    static LruCache cache;

    static void initCache() {
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // Both limit and entry sizes are in KB; a 256 MB heap limit gives 262144 KB, so 32768 KB
        // of bitmaps.
        final int cacheSize = maxMemory / 8;

        cache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    static void disableCache() {
        enabled = false;
    }

    static void enableCache() {
        enabled = true;
    }
}
