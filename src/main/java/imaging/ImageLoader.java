/*
 * Sets the placeholder and a path tag synchronously, then either decodes locally on the calling
 * thread or enqueues an OkHttp request. A downloaded response is decoded on OkHttp's background
 * thread and posted to the main thread. The view's tag is the state both paths share: a downloaded
 * bitmap is shown only while its path still matches the tag. The client and handler are static and
 * shared by every call.
 */
package imaging;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import bitmaps.BitmapUtils;

/**
 * Loads an icon into an ImageView over a placeholder. "file:///android_asset/..." paths are read
 * from the assets, http(s) URLs are fetched in the background, anything else is a file path.
 */
public class ImageLoader {

    private static final String ASSET_PREFIX = "file:///android_asset/";
    private static final OkHttpClient client = new OkHttpClient();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void load(String path, final ImageView imageView, int placeholderRes) {
        imageView.setImageResource(placeholderRes);
        // With a null path the tag becomes null, so any earlier download still in flight for this
        // view fails the equals check and is dropped.
        imageView.setTag(path);
        if (path == null) {
            return;
        }
        if (path.startsWith("http://") || path.startsWith("https://")) {
            client.newCall(new Request.Builder().url(path).build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Closing the response on every exit releases the connection; an unsuccessful
                    // status leaves the placeholder showing.
                    try (Response r = response) {
                        if (r.isSuccessful()) {
                            show(imageView, path, BitmapFactory.decodeStream(r.body().byteStream()));
                        }
                    }
                }
            });
            return;
        }
        Bitmap bitmap = path.startsWith(ASSET_PREFIX)
                ? BitmapUtils.loadBitmap(imageView.getResources(), path.substring(ASSET_PREFIX.length()))
                : BitmapUtils.loadBitmapFromPath(imageView.getContext(), path);
        // A failed local decode keeps the placeholder.
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }

    /** A recycled row may have been given another path meanwhile: only the latest one shows. */
    private static void show(final ImageView imageView, final String path, final Bitmap bitmap) {
        // A body that does not decode as an image arrives here as null, and nothing is posted.
        if (bitmap == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (path.equals(imageView.getTag())) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        });
    }
}
