package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads request: an empty request (no targeting is ever set).
 */
public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
