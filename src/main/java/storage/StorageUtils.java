package storage;

import android.content.Context;
import android.os.Environment;

/**
 * Free space on the shared storage.
 */
public class StorageUtils {

    /** Bytes available to this app on the external storage. */
    public static long getAvailableSpace(Context context) {
        return Environment.getExternalStorageDirectory().getUsableSpace();
    }
}
