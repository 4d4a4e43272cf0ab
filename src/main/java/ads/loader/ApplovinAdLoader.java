/*
 * Puts an AppLovin MAX rewarded ad behind the same load and show calls. load fetches the MAX ad
 * for the unit and installs one listener that serves both phases. Load outcomes go to the
 * AdLoadListener stored by load. Display, hide, click, failure and reward events go to the
 * AdEventListener stored by the latest successful show.
 */
package ads.loader;

import android.app.Activity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;

/**
 * AppLovin MAX rewarded ad for one ad unit.
 */
public class ApplovinAdLoader extends AdLoader {

    private MaxRewardedAd rewardedAd;
    /**
     * This is set by show and read by the shared MAX listener; while it is null, display events
     * are dropped.
     */
    private AdEventListener eventListener;

    public ApplovinAdLoader(String adUnitId) {
        this.adUnitId = adUnitId;
        setEnabled(true);
    }

    @Override
    public void load(Activity ac, AdLoadListener listener) {
        this.listener = listener;
        // MAX gets the Activity passed to load, and the listener is set again on every load,
        // replacing the previous one.
        rewardedAd = MaxRewardedAd.getInstance(adUnitId, ac);
        rewardedAd.setListener(new MaxRewardedAdListener() {
            @Override
            public void onAdLoaded(MaxAd ad) {
                setLoaded(true);
                if (ApplovinAdLoader.this.listener != null)
                    ApplovinAdLoader.this.listener.onLoaded();
            }

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError error) {
                setFailed(true);
                if (ApplovinAdLoader.this.listener != null)
                    ApplovinAdLoader.this.listener.onFailed();
            }

            @Override
            public void onAdDisplayed(MaxAd ad) {
                if (eventListener != null)
                    eventListener.onAdShown();
            }

            @Override
            public void onAdHidden(MaxAd ad) {
                if (eventListener != null)
                    eventListener.onAdDismissed();
            }

            @Override
            public void onAdClicked(MaxAd ad) {
                if (eventListener != null)
                    eventListener.onAdClicked();
            }

            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                if (eventListener != null) {
                    eventListener.onAdFailedToShow();
                    // A display failure also reports a false result with MAX's message, which a
                    // not-ready show does not.
                    eventListener.onAdResult(false, error.getMessage());
                }
            }

            @Override
            public void onUserRewarded(MaxAd ad, MaxReward reward) {
                if (eventListener != null)
                    eventListener.onAdResult(true, null);
            }
        });
        rewardedAd.loadAd();
    }

    @Override
    public void show(Activity ac, AdEventListener listener) {
        // A missing or not-ready ad fails at once and leaves eventListener unchanged, so the
        // previous show's listener stays attached.
        if (rewardedAd == null || !rewardedAd.isReady()) {
            listener.onAdFailedToShow();
            return;
        }
        // The listener is stored before showAd so that the display and reward callbacks can find
        // it.
        eventListener = listener;
        rewardedAd.showAd();
    }
}
