package com.applovin.mediation;

/**
 * Stand-in for the AppLovin MAX reward handed to listeners (no member of it is read).
 */
public interface MaxReward {
}
