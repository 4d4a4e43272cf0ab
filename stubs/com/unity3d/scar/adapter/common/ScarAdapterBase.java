package com.unity3d.scar.adapter.common;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import scarmodel.AdRequestInfo;
import scarsignals.ScarSignalProvider;

/**
 * Stand-in for the Unity SCAR adapter base class: holds the error handler, the signal provider
 * and the loaded ads by placement id; subclasses load interstitial and rewarded ads.
 */
public abstract class ScarAdapterBase {

    protected ScarSignalProvider _signalCollector;
    protected final Map<String, Object> _loadedAds = new HashMap<>();
    protected final IAdsErrorHandler _adsErrorHandler;

    public ScarAdapterBase(IAdsErrorHandler adsErrorHandler) {
        this._adsErrorHandler = adsErrorHandler;
    }

    public abstract void loadInterstitialAd(Context context, AdRequestInfo request,
            IScarInterstitialAdListenerWrapper callback);

    public abstract void loadRewardedAd(Context context, AdRequestInfo request,
            IScarRewardedAdListenerWrapper callback);
}
