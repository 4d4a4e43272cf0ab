/*
 * Runs the rewarded-ad flow for a locked effect. attachToActivity must be called first: it adds a
 * WatchAdView, a FreeView and an EffectLoadingAdView, all hidden, to the activity's
 * effect_watch_ad_dialog_container. Callers then set the ad loader, the listener and the effect,
 * and setting the effect shows the watch prompt. Tapping watch checks the network and loads an ad
 * with a timeout from RewardAdTimer. A loaded ad is shown only while the loading overlay is still
 * visible, and a failure swaps in the free view. The RewardListener fires when the ad counts as
 * finished or when the user applies from the free view.
 */
package com.miribex.blendeffect.adlevelpart.effectrewardad;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.backgrounderaser.cutout.photoeditor.R;
import com.miribex.blendeffect.effect.spiral.EffectRes;

import app.image.NetworkUtils;

import rewardad.RewardedAdLoader;

import adtools.RewardAdTimer;
import adtools.Toaster;

import analytics.Analytics;

public class RewardAdController {
    RewardedAdLoader adManager;
    EffectRes effectRes;
    private RewardListener listener;
    Activity activity;
    WatchAdView watchAdView;
    FreeView freeView;
    EffectLoadingAdView loadingView;

    public interface RewardListener {
        void onRewarded();
    }

    /**
     * If the activity is null or finishing, it returns before any view is created, so the view
     * fields stay as they were.
     */
    public void  attachToActivity(Activity activity)
    {
        this.activity = activity;
        if (this.activity == null || this.activity.isFinishing())
            return;

        watchAdView = new WatchAdView(this.activity, new WatchAdView.WatchAdListener() {
            @Override
            public void onWatch() {
                onWatchClicked();
            }
        });
        watchAdView.hide();
        // The views are added in the order watch, free, loading, so the loading overlay is drawn
        // on top when more than one is visible.
        FrameLayout layout = activity.findViewById(R.id.effect_watch_ad_dialog_container);
        layout.addView(watchAdView,new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Applying from the free view hides it and grants the reward the same way a finished ad
        // does.
        freeView = new FreeView(this.activity, new FreeView.ApplyListener() {
            @Override
            public void  onApply(){
                freeView.hide();
                if(listener!=null)
                    listener.onRewarded();
            }
        });
        freeView.hide();
        layout.addView(freeView,new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

        loadingView = new EffectLoadingAdView(this.activity);
        loadingView.hide();
        layout.addView(loadingView,new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

    }

    /**
     * Starts RewardAdTimer tracking for the effect name. bindEffect then makes the free view
     * visible only when effectRes is non-null.
     */
    private void  showFreeView()
    {

        if(freeView!=null){
            RewardAdTimer.startTracking(activity,getEffectName(effectRes));
            freeView.bindEffect(effectRes);
            }
    }



    /**
     * Returns true when it consumed the back press. It closes the topmost visible overlay in the
     * order loading, free, watch, and closing the loading overlay also cancels the ad load. The
     * views must already exist from attachToActivity.
     */
    public  boolean  onBackPressed()
    {
        if(loadingView.isShowing()) {
            loadingView.hide();
            cancelAdLoad();
            return true;
        }
        if(freeView.isShowing()) {
            freeView.hide();
            return true;
        }
        if(watchAdView.isShowing()) {
            watchAdView.hide();
            return  true;
        }
        return  false;
    }

    private void hideWatchAd(){
        if (watchAdView != null) {
            watchAdView.hide();
        }
    }

    private void onWatchClicked() {
        Analytics.logEvent("VideoRes_Dialog_watchclick");
        if(effectRes!=null){
            Analytics.logEventWithParam(activity, "incentivevideo_watchad","df", effectRes.getName());
        }
        // Without a network connection, only a toast and an analytics event are produced, and the
        // loading overlay is never shown.
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            Toast.makeText(activity, "No Internet connection. Please try later.", Toast.LENGTH_SHORT).show();
            if(effectRes!=null) {
                Analytics.logEventWithParam(activity, "incentivevideo_watchad_nonet", "df", effectRes.getName());
            }
        } else {
            loadRewardAd();
        }
    }

    /**
     * Shows the loading overlay first; the load runs only when both a loader and an activity are
     * set. The timeout is RewardAdTimer's seconds times 1000, so 10 seconds becomes 10000
     * milliseconds.
     */
    private void loadRewardAd() {
        showLoading();
        if (null != adManager && null != activity) {
            adManager.loadRewardedAd(activity, RewardAdTimer.getTimeoutSeconds()*1000,callback);
        }
    }

    /**
     * Stores the effect and, once the controller is attached, binds it to the watch prompt, which
     * makes the prompt visible when the effect is non-null.
     */
    public void setEffect(EffectRes effectRes) {
        this.effectRes = effectRes;

        // 设置浮层内容
        if (null != watchAdView) {
            watchAdView.bindEffect(effectRes);
        }
    }
    /**
     * After a cancel, onLoaded and the failure paths see the overlay hidden and do nothing.
     */
    public void cancelAdLoad() {
        if (null != adManager) {
            adManager.cancelLoad(true);
        }
    }

    /**
     * Loader listener passed on every load. onLoading shows the overlay again.
     */
    private RewardedAdLoader.Listener callback = new RewardedAdLoader.Listener() {
        @Override
        public void onLoading() {
            showLoading();
        }

        @Override
        public void onFailed() {
            fallbackToFreeView();
        }

        @Override
        public void onLoaded() {
            // Checking the overlay first skips showing an ad the user has already dismissed with
            // back.
            if (loadingView.isShowing()) {
                if (null != adManager && null != activity) {
                    adManager.showRewardedAd(activity,null);
                }
                hideLoading();
            }
        }

        @Override
        public void onCompleted() {
            onWatchFinished();
        }

        @Override
        public void onShown() {
            // Tracking starts when the ad appears; onWatchFinished later asks RewardAdTimer
            // whether the ad for the same effect counts as finished.
            RewardAdTimer.startTracking(activity, getEffectName(effectRes));
        }

        @Override
        public void onError(int code) {
            fallbackToFreeView();
        }
    };



    /**
     * Acts only while the loading overlay is visible, so a failure that arrives after a cancel or
     * after the ad was shown does not bring up the free view.
     */
    private void fallbackToFreeView() {
        if (loadingView.isShowing()) {
            hideLoading();
            hideWatchAd();
            showFreeView();
        }
    }

    /**
     * Returns null when no effect has been set.
     */
    private String getEffectName(EffectRes effectRes) {
        return  effectRes==null? null: effectRes.getName();
    }

    /**
     * Grants the reward only if RewardAdTimer reports the ad finished for this effect name.
     * Otherwise a toast asks the user to try again, and the watch prompt stays.
     */
    private void onWatchFinished() {
        if (RewardAdTimer.isAdFinished(activity,getEffectName(effectRes))) {
            hideWatchAd();
            if (null != listener) {
                listener.onRewarded();
            }
        } else {
            Toaster.show(activity,"Ad not finish yet, please try again!");
        }
    }


    private void showLoading() {
        if (loadingView != null) {
            loadingView.show();
        }
    }

    private void hideLoading() {
        if (loadingView != null) {
            loadingView.hide();
        }
    }


    public void setRewardListener(RewardListener listener) {
        this.listener = listener;
    }
    public void setAdManager(RewardedAdLoader adManager) {
        this.adManager = adManager;
    }
}
