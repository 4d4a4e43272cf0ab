/* Stand-in for the download library's task registry (okserver's OkDownload); not served here. */
package t7;

import com.lzy.okgo.request.GetRequest;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import u7.DownloadTask;

/**
 * One download task per tag: asking again for a tag returns the same task.
 */
public class DownloadHelper {
    private static final Map<String, DownloadTask> tasks = new HashMap<>();

    public static synchronized DownloadTask createTask(String tag, GetRequest<File> request) {
        DownloadTask task = tasks.get(tag);
        if (task == null) {
            task = new DownloadTask(tag, request);
            tasks.put(tag, task);
        }
        return task;
    }
}
