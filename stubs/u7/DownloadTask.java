/* Stand-in for the download library's task (okserver's DownloadTask); not served here. */
package u7;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.model.Progress;
import com.lzy.okgo.request.GetRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads one URL over OkHttp into a download folder of its own choosing (a temporary folder of
 * this process), reporting start, progress, finish or error to its listeners on the main thread.
 * start() while the download runs does nothing.
 */
public class DownloadTask {
    private static final OkHttpClient client = new OkHttpClient();
    private static File downloadDir;

    private final GetRequest<File> request;
    private final Map<Object, DownloadListener> listeners = new LinkedHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Progress progress = new Progress();
    private File file;
    private boolean running;

    public DownloadTask(String tag, GetRequest<File> request) {
        this.request = request;
        progress.tag = tag;
        progress.url = request.getUrl();
    }

    /** Chooses the download folder and the file name. */
    public void prepare() {
        try {
            // The file name comes from the URL's hash, in a temp folder of this process, unlike
            // OkDownload, where the folder and file name are set on the task or its manager.
            file = new File(folder(), Integer.toHexString(progress.url.hashCode()) + ".download");
        } catch (IOException e) {
            file = null;
        }
    }

    /** A listener with the tag of an earlier one replaces it. */
    public synchronized void addListener(DownloadListener listener) {
        listeners.put(listener.tag, listener);
    }

    public synchronized void start() {
        if (running) {
            return;
        }
        running = true;
        // Every start begins again from byte zero with no Range request, unlike OkDownload, which
        // resumes a partial file.
        progress.currentSize = 0;
        progress.totalSize = -1;
        progress.fraction = 0;
        post(0, null);
        Request req;
        try {
            req = new Request.Builder().url(progress.url).build();
        } catch (Exception e) {
            finish(false);
            return;
        }
        client.newCall(req).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                finish(false);
            }

            @Override
            public void onResponse(Call call, Response response) {
                boolean ok = false;
                try (Response r = response) {
                    if (r.isSuccessful() && file != null) {
                        save(r);
                        ok = true;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                finish(ok);
            }
        });
    }

    private void save(Response response) throws IOException {
        progress.totalSize = response.body().contentLength();
        byte[] buffer = new byte[8192];
        int percent = 0;
        try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                progress.currentSize += n;
                if (progress.totalSize > 0) {
                    progress.fraction = (float) progress.currentSize / progress.totalSize;
                }
                // one progress report per whole percent
                if ((int) (progress.fraction * 100) != percent || progress.totalSize <= 0) {
                    percent = (int) (progress.fraction * 100);
                    post(1, null);
                }
            }
        }
        progress.fraction = 1f;
    }

    private void finish(boolean ok) {
        synchronized (this) {
            running = false;
        }
        // This stub has no remove, so no listener's onRemove is ever called.
        post(ok ? 2 : 3, file);
    }

    /** what: 0 start, 1 progress, 2 finish, 3 error. */
    private void post(final int what, final File result) {
        final Progress snapshot = new Progress();
        snapshot.tag = progress.tag;
        snapshot.url = progress.url;
        snapshot.currentSize = progress.currentSize;
        snapshot.totalSize = progress.totalSize;
        snapshot.fraction = progress.fraction;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<DownloadListener> current;
                synchronized (DownloadTask.this) {
                    current = new ArrayList<>(listeners.values());
                }
                for (DownloadListener listener : current) {
                    if (what == 0) {
                        listener.onStart(snapshot);
                    } else if (what == 1) {
                        listener.onProgress(snapshot);
                    } else if (what == 2) {
                        listener.onFinish(result, snapshot);
                    } else {
                        listener.onError(snapshot);
                    }
                }
            }
        });
    }

    private static synchronized File folder() throws IOException {
        if (downloadDir == null) {
            downloadDir = File.createTempFile("download", "");
            downloadDir.delete();
            downloadDir.mkdirs();
        }
        return downloadDir;
    }
}
