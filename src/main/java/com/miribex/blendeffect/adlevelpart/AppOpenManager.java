/*
 * Shows an app-open ad when the app process comes to the foreground. The constructor registers for
 * per-activity callbacks, which keep currentActivity pointing at the most recently started or
 * resumed activity. It also registers for process lifecycle events, creates the shared
 * AppOpenAdManager in PicLayerApplication and starts loading the first ad. On process start,
 * onStart hands the tracked activity to the ad manager and asks it to show an ad if one is ready.
 */
package com.miribex.blendeffect.adlevelpart;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import ads.appopen.AppOpenAdManager;

import com.miribex.blendeffect.application.PicLayerApplication;

public class AppOpenManager implements LifecycleObserver, Application.ActivityLifecycleCallbacks {
    private final Application application;
    private Activity currentActivity;


    public AppOpenManager(Application application) {
        this.application = application;
        this.application.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        PicLayerApplication.appOpenAdManager=  new AppOpenAdManager(
                        "base_appopenad",
                        application);
        PicLayerApplication.appOpenAdManager.loadNextAd();
    }

    /**
     * ProcessLifecycleOwner sends ON_START when the first activity starts after the app was in the
     * background, not on every switch between activities.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        PicLayerApplication.appOpenAdManager.setActivity(currentActivity);
        PicLayerApplication.appOpenAdManager.showIfReady();
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        // After a destroy, currentActivity stays null until another activity starts or resumes.
        this.currentActivity = null;
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {

    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        this.currentActivity = activity;
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        this.currentActivity = activity;
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {

    }

}
