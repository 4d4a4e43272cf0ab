package ads.scar;

import android.content.Context;

import androidx.annotation.NonNull;

import com.unity3d.scar.adapter.common.c_2;
import com.unity3d.scar.adapter.common.f_2;
import com.unity3d.scar.adapter.common.g_2;
import com.unity3d.scar.adapter.common.i;
import com.unity3d.scar.adapter.common.j_2;

import scarmodel.AdLoadedListener;
import scarmodel.AdRequestInfo;
import scarads.ScarInterstitialAd;
import scarads.ScarRewardedAd;
import scarsignals.ScarAdFactory;
import scarsignals.ScarSignalProvider;

public class ScarAdapter extends i {

    private ScarAdFactory adFactory = new ScarAdFactory();

    public ScarAdapter(@NonNull c_2 adWrapper) {
        super(adWrapper);
        // Hands the signal provider the same adFactory that later supplies ad info for each
        // placement's load.
        a_4 = new ScarSignalProvider(adFactory);
    }

    @Override
    public void b(
            @NonNull final Context context, @NonNull final AdRequestInfo request, @NonNull final f_2 callback) {
        final ScarInterstitialAd ad =
                new ScarInterstitialAd(context, adFactory.getAdInfo(request.getPlacementId()), request, d, callback);

        // Loading is posted through j_2.a; the ad reaches b only after it reports loaded, so a
        // load that never completes leaves no entry for its placement.
        j_2.a(
                new Runnable() {
                    @Override
                    public void run() {
                        ad.load(
                                new AdLoadedListener() {
                                    @Override
                                    public void onAdLoaded() {

                                        // A later successful load for the same placement id
                                        // replaces the earlier entry.
                                        b.put(request.getPlacementId(), ad);
                                    }
                                });
                    }
                });
    }

    @Override
    public void d(
            @NonNull final Context context, @NonNull final AdRequestInfo request, @NonNull final g_2 callback) {
        // Same flow as the interstitial path above, but for rewarded ads with a g_2 callback.
        final ScarRewardedAd ad =
                new ScarRewardedAd(context, adFactory.getAdInfo(request.getPlacementId()), request, d, callback);
        j_2.a(
                new Runnable() {
                    @Override
                    public void run() {
                        ad.load(
                                new AdLoadedListener() {
                                    @Override
                                    public void onAdLoaded() {

                                        b.put(request.getPlacementId(), ad);
                                    }
                                });
                    }
                });
    }
}
