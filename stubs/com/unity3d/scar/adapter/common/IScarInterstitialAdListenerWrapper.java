package com.unity3d.scar.adapter.common;

/**
 * Stand-in for the Unity SCAR adapter's interstitial listener wrapper (no member of it is called).
 */
public interface IScarInterstitialAdListenerWrapper {
}
