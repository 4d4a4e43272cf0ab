package util;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

/**
 * In-memory bitmap store by key. put keeps its own copy and get hands out a fresh copy, so callers
 * may recycle what they put in or take out without spoiling the stored one.
 */
public class BitmapCache {
    private static final Map<String, Bitmap> cache = new HashMap<>();

    public static synchronized void put(String key, Bitmap bitmap) {
        Bitmap old = cache.remove(key);
        if (old != null && !old.isRecycled()) {
            old.recycle();
        }
        if (bitmap != null && !bitmap.isRecycled()) {
            cache.put(key, bitmap.copy(Bitmap.Config.ARGB_8888, false));
        }
    }

    public static synchronized Bitmap get(String key) {
        Bitmap bitmap = cache.get(key);
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        return bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }
}
