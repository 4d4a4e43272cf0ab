/*
 * A shared instance holds one pending save: setSource and setCallback fill its fields, and save()
 * reads them later from a new thread. Fields should therefore be set before save() and left
 * unchanged until the callback fires. Each save() call starts its own thread. The result is posted
 * to the main looper, and the callback in the field at delivery time is the one told.
 */
package saver;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import org.aurona.sysutillib.bitmap.output.save.SaveDIR;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import save.OnSaveListener;

/**
 * Writes one bitmap to Pictures/<folderName>/<fileName> on a worker thread, has the media scanner
 * index it, and reports the file Uri (or the error) on the main thread.
 */
public class ImageSaver {
    /**
     * Created lazily by getInstance; release() drops it, so the next getInstance builds a fresh
     * one with all fields empty.
     */
    private static ImageSaver instance;

    private Context context;
    private Bitmap bitmap;
    private String fileName;
    private String folderName;
    private Bitmap.CompressFormat format;
    private OnSaveListener callback;

    public static synchronized ImageSaver getInstance() {
        if (instance == null) {
            instance = new ImageSaver();
        }
        return instance;
    }

    public static synchronized void release() {
        instance = null;
    }

    public void setSource(Context context, Bitmap bitmap, String fileName, SaveDIR saveDir, String folderName, Bitmap.CompressFormat format) {
        // Only the application context is kept, so an Activity passed in is not retained by the
        // shared instance after it finishes.
        this.context = context.getApplicationContext();
        this.bitmap = bitmap;
        this.fileName = fileName;
        this.folderName = folderName;
        // A null format falls back to JPEG; the quality of 100 passed to compress later is ignored
        // for the lossless PNG.
        this.format = format == null ? Bitmap.CompressFormat.JPEG : format;
    }

    public void setCallback(OnSaveListener callback) {
        this.callback = callback;
    }

    public void save() {
        // Built on the calling thread but bound to the main looper, so posted results run on the
        // main thread whichever thread called save().
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folderName);
                    // mkdirs returning false while the folder is still absent means it could not
                    // be made; the exception goes to the catch and reaches onError.
                    if (!dir.exists() && !dir.mkdirs()) {
                        throw new Exception("cannot create " + dir);
                    }
                    final File file = new File(dir, fileName);
                    // try-with-resources closes the stream on success and on failure, before the
                    // scan is requested.
                    try (OutputStream out = new FileOutputStream(file)) {
                        // compress signals an encoding failure by returning false rather than
                        // throwing, so the false is turned into an exception here.
                        if (!bitmap.compress(format, 100, out)) {
                            throw new Exception("cannot encode the picture");
                        }
                    }
                    // The scan is requested without a completion listener and without waiting, so
                    // onSaved can run before the file is indexed.
                    MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Read when the post runs; with no callback set, the result is
                            // dropped.
                            if (callback != null) {
                                callback.onSaved(Uri.fromFile(file));
                            }
                        }
                    });
                } catch (final Exception e) {
                    // Any Exception from folder creation, writing, encoding or the scan request
                    // lands here; e is final so the posted Runnable can capture it.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onError(e);
                            }
                        }
                    });
                }
            }
        }, "ImageSaver").start();
    }
}
