package com.applovin.mediation;

/**
 * Stand-in for the AppLovin MAX error.
 */
public interface MaxError {
    String getMessage();
}
