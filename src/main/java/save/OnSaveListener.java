package save;

import android.net.Uri;

/**
 * Result of saving a picture; both methods are called on the main thread.
 */
public interface OnSaveListener {
    void onSaved(Uri uri);

    void onError(Exception e);
}
