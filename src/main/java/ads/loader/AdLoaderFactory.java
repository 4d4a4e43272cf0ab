/*
 * Maps a network type string to an AdLoader: "applovin" gives an ApplovinAdLoader built from the
 * unit id alone, and "admob" or any other value gives an AdMobAdLoader that also receives the
 * context.
 */
package ads.loader;

import android.content.Context;

public class AdLoaderFactory {
    public static AdLoader createAd(Context context, String adType, String adUnitId) {
        switch (adType) {
            case "admob": {
                return new AdMobAdLoader(context, adUnitId);
            }
            case "applovin": {
                return new ApplovinAdLoader(adUnitId);
            }
            default: {
                return new AdMobAdLoader(context, adUnitId);
            }
        }
    }
}
