/*
 * Maps an ad network type string to an app-open loader: "admob" and every other value give an
 * AdMobAppOpenLoader for the given unit id; a null adType throws in the string switch.
 */
package ads.appopen;

import android.content.Context;

public class AppOpenAdFactory {
    public static AppOpenAdLoader createAd(Context context, String adType, String adUnitId) {
        switch (adType) {
            case "admob": {
                return new AdMobAppOpenLoader(context, adUnitId);
            }

            default: {
                return new AdMobAppOpenLoader(context, adUnitId);
            }
        }
    }
}
