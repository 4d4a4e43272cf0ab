package bitmaps;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.InputStream;

/**
 * Bitmap decoding from resources, assets and files; each returns null when decoding fails.
 */
public class BitmapUtils {

    public static Bitmap decodeResource(Resources resources, int resId) {
        return BitmapFactory.decodeResource(resources, resId);
    }

    /**
     * Scales to exactly width x height, then rotates by degrees (0 keeps the orientation).
     */
    public static Bitmap scaleBitmap(Bitmap src, int width, int height, boolean filter, int degrees) {
        if (src == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.setScale((float) width / src.getWidth(), (float) height / src.getHeight());
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, filter);
    }

    /** Decodes an asset, e.g. "effect_de/drip_103/main_fg.png". */
    public static Bitmap loadBitmap(Resources resources, String assetPath) {
        try (InputStream in = resources.getAssets().open(assetPath)) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }

    public static Bitmap loadBitmapFromPath(Context context, String filePath) {
        try {
            return BitmapFactory.decodeFile(filePath);
        } catch (Exception e) {
            return null;
        }
    }
}
