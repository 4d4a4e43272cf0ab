package cutout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Mask cache paths, Base64 image transport for the cutout request, and mask bounds.
 */
public class CutoutUtils {

    /** The mask cache folder, ending in a separator. */
    public static String getCacheDir(Context context) {
        return context.getCacheDir().getAbsolutePath() + File.separator + "cutout" + File.separator;
    }

    /** A file name derived from the source Uri string: the MD5 of the text plus ".png". */
    public static String getCacheName(String sourcePath) {
        String text = sourcePath == null ? "" : sourcePath;
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder();
            for (byte b : digest) {
                name.append(String.format("%02x", b & 0xFF));
            }
            return name.append(".png").toString();
        } catch (Exception e) {
            return Integer.toHexString(text.hashCode()) + ".png";
        }
    }

    public static String getCachePath(Context context, String sourcePath) {
        return getCacheDir(context) + getCacheName(sourcePath);
    }

    /** PNG bytes of the bitmap as Base64 text without line breaks. */
    public static String encodeBase64(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /** Decodes Base64 image text into a mutable bitmap, or null when it is not an image. */
    public static Bitmap decodeBase64(String text) {
        try {
            byte[] bytes = Base64.decode(text, Base64.DEFAULT);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inMutable = true;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Writes the bitmap as PNG, which keeps the mask in its alpha channel. */
    public static boolean saveBitmap(Bitmap bitmap, File file) {
        try (OutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Bounds of the pixels with alpha above 0, right and bottom exclusive. An empty or missing
     * mask gives an empty Rect (0, 0, 0, 0).
     */
    public static Rect getVisibleRect(Bitmap mask) {
        Rect rect = new Rect();
        if (mask == null || mask.isRecycled()) {
            return rect;
        }
        int width = mask.getWidth();
        int height = mask.getHeight();
        int[] row = new int[width];
        int left = width, top = height, right = -1, bottom = -1;
        for (int y = 0; y < height; y++) {
            mask.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                if ((row[x] >>> 24) != 0) {
                    if (x < left) left = x;
                    if (x > right) right = x;
                    if (y < top) top = y;
                    bottom = y;
                }
            }
        }
        if (right >= 0) {
            rect.set(left, top, right + 1, bottom + 1);
        }
        return rect;
    }
}
