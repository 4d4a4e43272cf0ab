/*
 * Adapts the app's interstitial and rewarded ad classes to the Unity SCAR adapter base. The
 * constructor installs a ScarSignalProvider over the shared ScarAdFactory as the inherited signal
 * collector. Each load method builds the ad with the ad info that the factory holds for the
 * request's placement id, then starts loading it on the UI thread. Only a successful load is seen
 * here, and it stores the ad in the inherited _loadedAds under its placement id.
 */
package ads.scar;

import android.content.Context;

import androidx.annotation.NonNull;

import com.unity3d.scar.adapter.common.IAdsErrorHandler;
import com.unity3d.scar.adapter.common.IScarInterstitialAdListenerWrapper;
import com.unity3d.scar.adapter.common.IScarRewardedAdListenerWrapper;
import com.unity3d.scar.adapter.common.ScarAdapterBase;
import com.unity3d.scar.adapter.common.Utils;

import scarmodel.AdLoadedListener;
import scarmodel.AdRequestInfo;
import scarads.ScarInterstitialAd;
import scarads.ScarRewardedAd;
import scarsignals.ScarAdFactory;
import scarsignals.ScarSignalProvider;

public class ScarAdapter extends ScarAdapterBase {

    /**
     * One factory instance serves both load paths and is the same instance passed to the signal
     * collector, so placement ad info is read from where the signals were gathered.
     */
    private ScarAdFactory adFactory = new ScarAdFactory();

    public ScarAdapter(@NonNull IAdsErrorHandler adsErrorHandler) {
        super(adsErrorHandler);
        // _signalCollector is inherited, so it is assigned only after super has run.
        _signalCollector = new ScarSignalProvider(adFactory);
    }

    @Override
    public void loadInterstitialAd(
            @NonNull final Context context, @NonNull final AdRequestInfo request, @NonNull final IScarInterstitialAdListenerWrapper callback) {
        // Built on the calling thread; the callback and _adsErrorHandler go into the ad itself,
        // which is where load failures can be reported.
        final ScarInterstitialAd ad =
                new ScarInterstitialAd(context, adFactory.getAdInfo(request.getPlacementId()), request, _adsErrorHandler, callback);

        // Loading is posted to the UI thread; the ad reaches _loadedAds only after it reports loaded,
        // so a load that never completes leaves no entry for its placement.
        Utils.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        ad.load(
                                new AdLoadedListener() {
                                    @Override
                                    public void onAdLoaded() {

                                        // request is final and captured, so the placement id used
                                        // as the key is the one this load was started for.
                                        _loadedAds.put(request.getPlacementId(), ad);
                                    }
                                });
                    }
                });
    }

    @Override
    public void loadRewardedAd(
            @NonNull final Context context, @NonNull final AdRequestInfo request, @NonNull final IScarRewardedAdListenerWrapper callback) {
        // Same flow as the interstitial path above, but for rewarded ads with a rewarded listener.
        final ScarRewardedAd ad =
                new ScarRewardedAd(context, adFactory.getAdInfo(request.getPlacementId()), request, _adsErrorHandler, callback);
        Utils.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        ad.load(
                                new AdLoadedListener() {
                                    @Override
                                    public void onAdLoaded() {

                                        // The rewarded ad is stored under its placement id in the
                                        // same _loadedAds that interstitials use.
                                        _loadedAds.put(request.getPlacementId(), ad);
                                    }
                                });
                    }
                });
    }
}
