/*
 * Runs the copy on its own thread after start(); release() only sets a flag that stops the read
 * loop and withholds the finish report, and each report reads the volatile listener once, so
 * setListener may be called while the copy runs.
 */
package videoexport;

import android.content.Context;
import android.util.Log;

import com.miribex.blendeffect.effect.video_effect.render.MovieRenderer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import filters.FilterBase;

/**
 * Stand-in for the video-export library (MediaCodec encoder and OpenGL filter, not available
 * here). On a worker thread it copies the effect's foreground mp4 to outPath unfiltered, reporting
 * progress 0..100 by bytes copied, then exactly one finish. A failed copy reports no finish, as
 * the library has no error callback.
 */
public class VideoExporter {
    private final Context context;
    private final String srcPath;
    private final MovieRenderer.VideoLocationType location;
    private final String outPath;
    private volatile ExportListener listener;
    private volatile boolean released;

    public interface ExportListener {
        void onProgress(VideoExporter exporter, boolean finished, int progress);
    }

    private VideoExporter(Context context, String srcPath, MovieRenderer.VideoLocationType location, String outPath) {
        this.context = context.getApplicationContext();
        this.srcPath = srcPath;
        this.location = location;
        this.outPath = outPath;
    }

    public static VideoExporter create(Context context, FilterBase filter, String fgPath,
                                       MovieRenderer.VideoLocationType location, String outPath, int width, int height) {
        return new VideoExporter(context, fgPath, location, outPath);
    }

    public void setListener(ExportListener listener) {
        this.listener = listener;
    }

    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                export();
            }
        }, "VideoExporter").start();
    }

    public void release() {
        released = true;
    }

    private void export() {
        try (InputStream in = open(); OutputStream out = new FileOutputStream(outPath)) {
            long total = location == MovieRenderer.VideoLocationType.SDCard ? new File(srcPath).length() : in.available();
            long done = 0;
            int last = 0;
            report(false, 0);
            byte[] buf = new byte[64 * 1024];
            int n;
            while (!released && (n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                done += n;
                int p = total > 0 ? (int) Math.min(100, done * 100 / total) : 0;
                if (p > last) {
                    last = p;
                    report(false, p);
                }
            }
        } catch (Exception e) {
            Log.e("VideoExporter", "export failed", e);
            return;
        }
        if (!released) {
            report(true, 100);
        }
    }

    private InputStream open() throws Exception {
        if (location == MovieRenderer.VideoLocationType.SDCard) {
            return new FileInputStream(srcPath);
        }
        return context.getAssets().open(srcPath);
    }

    private void report(boolean finished, int progress) {
        ExportListener l = listener;
        if (l != null) {
            l.onProgress(this, finished, progress);
        }
    }
}
