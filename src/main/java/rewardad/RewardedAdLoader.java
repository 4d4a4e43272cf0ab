package rewardad;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.miribex.blendeffect.adlevelpart.AdLevelConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ads.loader.AdLoader;
import ads.loader.AdLoaderFactory;

/**
 * Rewarded ad of one placement, one instance per placement. Like AppOpenAdManager, each load picks
 * one level of the placement's config and tries its loaders in order until one fills.
 */
public class RewardedAdLoader {

    /** Reported to onError when there is no loaded ad to show, or the ad failed to show. */
    public static final int ERROR_NOT_SHOWN = 1;

    private static final Map<String, RewardedAdLoader> instances = new HashMap<>();

    public static synchronized RewardedAdLoader getInstance(String placement) {
        RewardedAdLoader loader = instances.get(placement);
        if (loader == null) {
            loader = new RewardedAdLoader(placement);
            instances.put(placement, loader);
        }
        return loader;
    }

    private final String placement;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AdLoader> adQueue = new ArrayList<>();
    private int nextIndex;
    private AdLoader currentAd;
    private boolean loading;
    private Listener listener;
    private boolean rewarded;

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            notifyFailed();
        }
    };

    private RewardedAdLoader(String placement) {
        this.placement = placement;
    }

    /**
     * Starts a load unless one is running or an ad is ready. The listener hears onLoaded or
     * onFailed; a preload passes null and leaves a waiting listener in place.
     */
    public void load(Activity activity, Listener listener) {
        if (listener != null)
            this.listener = listener;
        if (currentAd != null && currentAd.isLoaded()) {
            if (listener != null)
                listener.onLoaded();
            return;
        }
        if (loading)
            return;
        buildAdQueue(activity.getApplicationContext());
        loading = true;
        loadNextAd(activity);
    }

    /**
     * Loads for a waiting user: onLoading first, then onLoaded, or onFailed when every loader
     * failed or timeoutMs passed first.
     */
    public void loadRewardedAd(Activity activity, int timeoutMs, Listener listener) {
        handler.removeCallbacks(timeout);
        listener.onLoading();
        load(activity, listener);
        if (loading)
            handler.postDelayed(timeout, timeoutMs);
    }

    /**
     * Stops callbacks to the waiting listener. With dropLoad the running load is abandoned too,
     * so the next load starts afresh.
     */
    public void cancelLoad(boolean dropLoad) {
        handler.removeCallbacks(timeout);
        listener = null;
        if (dropLoad && loading) {
            loading = false;
            currentAd = null;
        }
    }

    /**
     * Shows the loaded ad: onShown, then onCompleted when it is closed after earning the reward.
     * A null listener means the one given to the load.
     */
    public void showRewardedAd(Activity activity, Listener listener) {
        final Listener target = listener != null ? listener : this.listener;
        this.listener = null;
        AdLoader ad = currentAd;
        if (ad == null || !ad.isLoaded()) {
            if (target != null)
                target.onError(ERROR_NOT_SHOWN);
            return;
        }
        currentAd = null;
        rewarded = false;
        ad.show(activity, new AdLoader.AdEventListener() {
            @Override
            public void onAdDismissed() {
                if (rewarded && target != null)
                    target.onCompleted();
            }

            @Override
            public void onAdFailedToShow() {
                if (target != null)
                    target.onError(ERROR_NOT_SHOWN);
            }

            @Override
            public void onAdShown() {
                if (target != null)
                    target.onShown();
            }

            @Override
            public void onAdClicked() {
            }

            @Override
            public void onAdProgress(int progress) {
            }

            @Override
            public void onAdResult(boolean flag, String errMsg) {
                if (flag)
                    rewarded = true;
            }
        });
    }

    private void buildAdQueue(Context context) {
        adQueue.clear();
        nextIndex = 0;
        List<AdLevelConfig.AdLevel> level = AdLevelConfig.load(context, placement).pickRandomLevel();
        if (level != null) {
            for (AdLevelConfig.AdLevel element : level) {
                AdLoader loader = AdLoaderFactory.createAd(context, element.getAdId(), element.getExtra());
                if (loader.isEnabled())
                    adQueue.add(loader);
            }
        }
    }

    /** Callbacks from a loader that is no longer the current one are ignored. */
    private void loadNextAd(final Activity activity) {
        if (nextIndex >= adQueue.size()) {
            loading = false;
            currentAd = null;
            handler.removeCallbacks(timeout);
            notifyFailed();
            return;
        }
        final AdLoader ad = adQueue.get(nextIndex);
        nextIndex++;
        currentAd = ad;
        ad.load(activity, new AdLoader.AdLoadListener() {
            @Override
            public void onLoaded() {
                if (ad != currentAd)
                    return;
                loading = false;
                handler.removeCallbacks(timeout);
                if (listener != null)
                    listener.onLoaded();
            }

            @Override
            public void onFailed() {
                if (ad == currentAd)
                    loadNextAd(activity);
            }
        });
        ad.startTimeout();
    }

    private void notifyFailed() {
        Listener waiting = listener;
        listener = null;
        if (waiting != null)
            waiting.onFailed();
    }

    public interface Listener {
        void onLoading();

        void onFailed();

        void onLoaded();

        void onCompleted();

        void onShown();

        void onError(int code);
    }
}
