package nativead;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the native-ad loader, one per placement. There is no ad network here: a preload or
 * show never fills and the container is left as it is. The app passes no listener.
 */
public class NativeAdLoader {

    private static final Map<String, NativeAdLoader> loaders = new HashMap<>();

    public static synchronized NativeAdLoader getInstance(Context context, String placement) {
        NativeAdLoader loader = loaders.get(placement);
        if (loader == null) {
            loader = new NativeAdLoader();
            loaders.put(placement, loader);
        }
        return loader;
    }

    public void preload(Activity activity, Listener listener) {
    }

    public void show(Activity activity, FrameLayout container, int timeoutMs, int layoutRes, Listener listener) {
    }

    public interface Listener {
    }
}
