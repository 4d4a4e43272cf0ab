/* Stand-in for the download library's listener (okserver's DownloadListener); not served here. */
package u7;

import com.lzy.okgo.model.Progress;

import java.io.File;

/**
 * Callbacks of one download, all on the main thread. The tag identifies the listener: a task keeps
 * one listener per tag.
 */
public abstract class DownloadListener {
    public final Object tag;

    public DownloadListener(Object tag) {
        this.tag = tag;
    }

    public abstract void onStart(Progress progress);

    public abstract void onProgress(Progress progress);

    public abstract void onError(Progress progress);

    public abstract void onFinish(File file, Progress progress);

    public abstract void onRemove(Progress progress);
}
