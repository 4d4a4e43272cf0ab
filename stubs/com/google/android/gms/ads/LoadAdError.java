package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads load error. The stand-in SDK reports every load with it.
 */
public class LoadAdError extends AdError {

    public LoadAdError(String message) {
        super(message);
    }
}
