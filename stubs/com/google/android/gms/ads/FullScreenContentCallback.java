package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads full-screen callback. The stand-in SDK never shows an ad, so
 * these are never called.
 */
public abstract class FullScreenContentCallback {

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
