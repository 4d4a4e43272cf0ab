/*
 * Wraps the Google Mobile Ads app-open format behind AppOpenAdLoader. load() sends a portrait
 * request whose callback stores the returned ad, logs load time and events, sets the base-class
 * loaded or failed flag, and forwards the result to the listener. AppOpenAdManager sets that
 * listener with setListener before calling load(), and the listener is read only when the callback
 * fires. show() needs a finished load and an Activity given through setActivity, because it calls
 * the stored ad directly. It records the show in AppOpenAdPolicy, and dismissal hands control to
 * AppOpenAdManager.restartBaseAd, which builds and loads a fresh manager.
 */
package ads.appopen;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.miribex.blendeffect.adlevelpart.AdConfigLoader;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import analytics.Analytics;

public class AdMobAppOpenLoader extends AppOpenAdLoader {

    /**
     * Holds the ad delivered by onAdLoaded; it stays null until a load succeeds and is cleared
     * again by release().
     */
    AppOpenAd appOpenAd = null;
    private Context context;
    private Activity activity;
    private String adUnitId;
    /**
     * Set just before the request so both callbacks can report the elapsed load time under
     * loadTimeKey.
     */
    long loadStartTime;
    String loadTimeKey = "appopen_loadtime";

    public AdMobAppOpenLoader(Context context, String adUnitId) {
        super();
        this.context = context;
        this.adUnitId = adUnitId;
        // isAdEnabled() returns true in this class, so instances start enabled; a disabled loader
        // makes load() return at once and is left out of AppOpenAdManager's queue.
        if (isAdEnabled()) {
            setEnabled(true);
        } else {
            setEnabled(false);
        }
    }

    @Override
    public void release() {
        if (appOpenAd != null) {
            appOpenAd = null;
        }
    }

    @Override
    public void load() {

        if (!isEnabled())
            return;

        AppOpenAd.AppOpenAdLoadCallback loadCallback =
                new AppOpenAd.AppOpenAdLoadCallback() {
                    /**
                     * Called when an app open ad has loaded.
                     *
                     * @param ad the loaded app open ad.
                     */
                    @Override
                    public void onAdLoaded(@NonNull AppOpenAd ad) {
                        super.onAdLoaded(ad);
                        appOpenAd = ad;
                        Analytics.logLoadTime(loadStartTime, loadTimeKey);
                        Log.d("partadmobappopen", "intad_part_appopen: loaded");
                        Analytics.logEvent("appopen", "admob", "loaded");
                        // The listener field is read when the callback fires, so a manager that
                        // already detached itself with setListener(null), for example after a
                        // timeout, gets no late onLoaded.
                        setLoaded(true);
                        if (listener != null)
                            listener.onLoaded();

                    }

                    /**
                     * Called when an app open ad has failed to load.
                     *
                     * @param loadAdError the error.
                     */
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // Handle the error.
                        Analytics.logLoadTime(loadStartTime, loadTimeKey);

                        super.onAdFailedToLoad(loadAdError);
                        Log.d("partadmobappopen", "intad_part_appopen: loadError:" + loadAdError.getMessage());
                        // As with success, a listener cleared before this error arrives means the
                        // failure is only logged and flagged, and the manager is not moved on a
                        // second time.
                        setFailed(true);
                        if (listener != null)
                            listener.onFailed();
                    }
                };

        // The timestamp is taken right before AppOpenAd.load, so logLoadTime measures the whole
        // request round trip.
        loadStartTime = System.currentTimeMillis();

        AdRequest request = buildAdRequest();
        int orientation = AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT;
        AppOpenAd.load(context, adUnitId, request, orientation, loadCallback);
        Log.d("partadmobappopen", "intad_part_appopen: request");
        Analytics.logEvent("appopen", "admob", "request");
    }

    @Override
    public void show(AdShowCallback callback) {

        FullScreenContentCallback fullScreenContentCallback =
                new FullScreenContentCallback() {

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Only dismissal starts a reload. A failure to show leaves this manager
                        // with adShown already true, so its next showIfReady call takes the
                        // recreate path.
                        AppOpenAdManager.restartBaseAd();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                    }
                };
        // Precondition: a load has succeeded, because appOpenAd is used without a check; the
        // manager calls show only when its loaded flag is set.
        appOpenAd.setFullScreenContentCallback(fullScreenContentCallback);
        appOpenAd.show(getActivity());
        Analytics.logEvent("appopen","admob", "show");

        // The show time and the daily count are written when show is requested, not in
        // onAdShowedFullScreenContent, so they count even if display then fails.
        AppOpenAdPolicy.recordShowTime();
        AppOpenAdPolicy.incrementDailyShowCount();
    }

    private AdRequest buildAdRequest() {
        return new AdRequest.Builder().build();
    }

    private Activity getActivity() {
        return activity;
    }

    @Override
    protected int getTimeoutSeconds() {
        // The timeout comes from the "admob_appopen" config entry instead of the base 120-second
        // default; startTimeout multiplies it by 1000.
        return AdConfigLoader.getOvertime(context, "admob_appopen");
    }

    @Override
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void setListener(LoadListener listener) {
        this.listener = listener;
    }

    public boolean isAdEnabled() {
        return true;
    }


}
