package com.unity3d.scar.adapter.common;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import scarmodel.AdRequestInfo;
import scarsignals.ScarSignalProvider;

/**
 * Stand-in for the Unity SCAR adapter base class: holds the error handler, the signal provider
 * and the loaded ads by placement id; subclasses load interstitial (b) and rewarded (d) ads.
 */
public abstract class i {

    protected ScarSignalProvider a_4;
    protected final Map<String, Object> b = new HashMap<>();
    protected final c_2 d;

    public i(c_2 adsErrorHandler) {
        this.d = adsErrorHandler;
    }

    public abstract void b(Context context, AdRequestInfo request, f_2 callback);

    public abstract void d(Context context, AdRequestInfo request, g_2 callback);
}
