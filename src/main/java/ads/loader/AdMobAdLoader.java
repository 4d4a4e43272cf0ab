/*
 * Puts an AdMob rewarded ad behind the AdLoader load and show calls. load requests an ad with the
 * stored Context, keeps the RewardedAd and reports the outcome to the AdLoadListener. show hands
 * that ad over once and turns AdMob's full-screen and reward callbacks into AdEventListener calls.
 * A successful load must come before show, or show fails at once.
 */
package ads.loader;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

/**
 * AdMob rewarded ad for one ad unit.
 */
public class AdMobAdLoader extends AdLoader {

    /**
     * This Context is what RewardedAd.load receives; the Activity passed to load is not used.
     */
    private Context context;
    private RewardedAd rewardedAd;

    public AdMobAdLoader(Context context, String adUnitId) {
        this.context = context;
        this.adUnitId = adUnitId;
        setEnabled(true);
    }

    @Override
    public void load(Activity ac, AdLoadListener listener) {
        // The callbacks read this inherited field when they fire, so a later load call sends an
        // earlier pending result to the newer listener.
        this.listener = listener;
        RewardedAd.load(context, adUnitId, new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedAd ad) {
                // The ad is stored before the listener is told, so a show started from onLoaded
                // finds it.
                rewardedAd = ad;
                setLoaded(true);
                if (AdMobAdLoader.this.listener != null)
                    AdMobAdLoader.this.listener.onLoaded();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                setFailed(true);
                if (AdMobAdLoader.this.listener != null)
                    AdMobAdLoader.this.listener.onFailed();
            }
        });
    }

    /**
     * Shows the loaded ad once. The reward is reported as onAdResult(true, null) before the ad is
     * dismissed.
     */
    @Override
    public void show(Activity ac, final AdEventListener listener) {
        // Without a loaded ad, the listener gets onAdFailedToShow but no onAdResult, unlike a
        // failure during showing.
        if (rewardedAd == null) {
            listener.onAdFailedToShow();
            return;
        }
        RewardedAd ad = rewardedAd;
        // The field is cleared before showing, so each loaded ad is shown at most once and a
        // second show without a new load fails at once.
        rewardedAd = null;
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                listener.onAdDismissed();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                // A failure while showing reports both the failure and a false result carrying
                // AdMob's message.
                listener.onAdFailedToShow();
                listener.onAdResult(false, adError.getMessage());
            }

            @Override
            public void onAdShowedFullScreenContent() {
                listener.onAdShown();
            }
        });
        ad.show(ac, new OnUserEarnedRewardListener() {
            @Override
            public void onUserEarnedReward(RewardItem rewardItem) {
                listener.onAdResult(true, null);
            }
        });
    }
}
