package bannerad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/**
 * Stand-in for the banner-ad loader of one placement. There is no ad network here: a load never
 * fills, the container is left as it is, and the listener hears onAdFailed on the main looper.
 */
public class BannerAdLoader {

    /** The "no fill" error code. */
    public static final int ERROR_NO_FILL = 3;

    public static BannerAdLoader forPlacement(String placement) {
        return new BannerAdLoader();
    }

    public void load(Activity activity, int timeoutMs, FrameLayout container, final Listener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdFailed(ERROR_NO_FILL);
                }
            }
        });
    }

    public interface Listener {
        void onAdClosed();

        void onAdFailed(int errorCode);

        void onAdLoaded(BannerAd bannerAd);
    }
}
