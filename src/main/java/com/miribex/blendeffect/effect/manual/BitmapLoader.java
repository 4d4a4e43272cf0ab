/*
 * Decodes an image Uri in two passes on a new thread for each call. A bounds-only pass reads the
 * size, and a power-of-two inSampleSize keeps the long side at or above maxSize. A final exact
 * scale then brings the long side down to maxSize. Every failure, including an unreadable stream
 * or an unknown size, reaches the callback as null.
 */
package com.miribex.blendeffect.effect.manual;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.InputStream;

/**
 * Decodes a content:// or file:// image Uri on a worker thread, downsampled so that neither side
 * exceeds maxSize. The callback runs on that worker thread; callers post their UI work themselves.
 */
public class BitmapLoader {

    public interface Callback {
        /** Receives the decoded bitmap, or null when the Uri could not be decoded. */
        void onLoaded(Bitmap bitmap);
    }

    public static void loadBitmap(final Context context, final Uri uri, final int maxSize, final Callback callback) {
        // Only the application Context crosses into the thread, so an Activity passed in is not
        // kept alive while decoding runs.
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = decode(appContext, uri, maxSize);
                // A null callback is allowed: the decode still runs and its result is dropped.
                if (callback != null) {
                    callback.onLoaded(bitmap);
                }
            }
        }, "BitmapLoader").start();
    }

    private static Bitmap decode(Context context, Uri uri, int maxSize) {
        if (uri == null) {
            return null;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This pass allocates no pixels and only fills outWidth and outHeight.
            options.inJustDecodeBounds = true;
            // Each pass opens its own stream because the first pass has consumed the earlier one.
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            // A size of zero or below means the data could not be decoded as an image.
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }
            // Power-of-two subsampling first, then an exact scale down to maxSize.
            int sample = 1;
            // The sample doubles only while the halved long side stays at least maxSize. For
            // example, 3000 px with maxSize 1000 passes at 3000/2=1500 and stops at 3000/4=750, so
            // the sample is 2 and the decode is 1500 px.
            while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= maxSize) {
                sample *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sample;
            // ARGB_8888 keeps full colour and alpha in the decoded bitmap.
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bitmap;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }
            if (bitmap == null) {
                return null;
            }
            int longSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
            if (longSide > maxSize) {
                // For example, a 1500x1000 decode with maxSize 1000 gives a scale of about 0.667
                // and a 1000x667 result.
                float scale = (float) maxSize / longSide;
                // Math.max keeps very thin images at least 1 pixel on each side.
                int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
                int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, w, h, true);
                // createScaledBitmap can return its source, so the source is recycled only when a
                // new bitmap was made; otherwise a recycled bitmap would be returned.
                if (scaled != bitmap) {
                    bitmap.recycle();
                }
                bitmap = scaled;
            }
            return bitmap;
        } catch (Exception e) {
            // An exception in either pass ends with a printed stack trace and a null result.
            e.printStackTrace();
            return null;
        }
    }
}
