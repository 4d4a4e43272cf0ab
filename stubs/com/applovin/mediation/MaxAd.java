package com.applovin.mediation;

/**
 * Stand-in for the AppLovin MAX ad handed to listeners (no member of it is read).
 */
public interface MaxAd {
}
