package a0;

import android.app.Activity;

/**
 * Ad calls of the share page. The app has no interstitial loader and its ad services never fill
 * here, so both calls do nothing.
 */
public class AdUtils {

    /** Would show the base interstitial ("base_intad") when one is ready. */
    public static void showFallbackAd(Activity activity) {
    }

    /** Would preload the page's ads again after one was shown. */
    public static void refreshAds(Activity activity) {
    }
}
